/*
 * `ActivityGroup` that shows one of two child activities inside `ll_container`: the query page
 * (`PlaybackQueryActivity`, id "Module1") or the video page (id "Module2"). `setActivity_tab`
 * clears the container, starts the chosen child and records it in `selectTab`. `back` returns from
 * the video page to the query page, or finishes when asked to. Static `group`, `ll_container` and
 * `playBackDataList` are shared state that other classes can reach without a reference to this
 * instance.
 */
package com.gartalix.protech;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayBackActivity extends ActivityGroup {
	public static LinearLayout ll_container;
	public static final int QUERY_TYPE = 1;
	public static final int VIDEO_TYPE = 2;
	/**
	 * Static list, so its contents outlive any single instance of this activity.
	 */
	public static ArrayList<HashMap<String,String>> playBackDataList = new ArrayList<HashMap<String,String>>();
	private ArrayList<Activity> history1;
	
	private ArrayList<View> history;
	public int selectTab = QUERY_TYPE;
	public static PlayBackActivity group;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_playback);
            ll_container=(LinearLayout)findViewById(R.id.ll_container);
    		// Set before the first child starts, so the child can already reach this host through
    		// group.
    		group = this;
            
            history = new ArrayList<View>();
            selectTab = QUERY_TYPE;
            setActivity_tab(1, PlayBackActivity.this);
   }
    /**
     * @param id 要切換的頁面類型
     */
    public void setActivity_tab(int id,Context c){
    	try{
	    	  // Removing first keeps at most one child decor view in the container; an id other
	    	  // than 1 or 2 leaves it empty.
	    	  ll_container.removeAllViews();
	    	  switch(id) 
	    	  { 
	    	  case QUERY_TYPE: 	
	    		  selectTab = QUERY_TYPE;
	    		  ll_container.addView(this.getLocalActivityManager().startActivity("Module1",	
	        				new Intent(c,PlaybackQueryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView()); 
	    		  break; 
	          case VIDEO_TYPE: 				  
	              selectTab = VIDEO_TYPE;
	        	  ll_container.addView(this.getLocalActivityManager().startActivity("Module2",
	        				new Intent(c,PlayBackVideoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
	              break; 
	          } 
    	}catch(Exception e){
    		Log.d("TAG", "setActivity_tab err");
    	}
        
    }
    
    /**
     * Appends to history and replaces the whole window content, not just ll_container; getSize
     * reports how many views were added this way.
     */
    public void replaceView(View v) {  
        history.add(v);  
       setContentView(v); 
    }  
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving while the video page is shown resets the group to the query page.
		back(false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    public void back(boolean needKeyDown) {  
    	try{
		    // On the video page it always goes back to the query page; finish happens only on the
		    // query page when needKeyDown is true.
		    if(selectTab == VIDEO_TYPE) {
		    	setActivity_tab(QUERY_TYPE,PlayBackActivity.this);
		    	
		    }else if(needKeyDown){
				finish();
			}
    	}catch(Exception e){
    		Log.d("TAG", "back err");
    	}
    } 
    
    public int getSize() {  
        return history.size();  
    }  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Every key event is reported as consumed; only Back does any work.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			back(true);
			return true;
		}
		return true;

	}
	
	public int getSelectTab(){
		return selectTab;
	}

}
