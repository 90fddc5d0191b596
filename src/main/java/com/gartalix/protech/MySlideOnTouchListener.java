/*
 * Turns a horizontal swipe on the view into a channel change in `LiveActivity`. It records the raw
 * X on press and notes any move. On release, a travel of at least a quarter of `mScreenWidth` in
 * either direction calls `stop(false)` and then `changeCH()`. The activity passed in must be a
 * `LiveActivity`.
 */
package com.gartalix.protech;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class MySlideOnTouchListener implements OnTouchListener {
	float downX = -1, upX = -1;
	boolean move = false;
	Activity mActivity;

	public MySlideOnTouchListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
            downX = event.getRawX();   //記錄按下時的X座標
			break;
		case MotionEvent.ACTION_MOVE:
			move = true;
			break;
		case MotionEvent.ACTION_UP:
			upX = event.getRawX();

			// With mScreenWidth 1080 the threshold is 270: a press at 100 and a release at 400
			// triggers the change, while a release at 300 does not.
			if (move && upX >= downX +((LiveActivity)mActivity).mScreenWidth/4) {
				((LiveActivity) mActivity).stop(false);
		        ((LiveActivity) mActivity).changeCH();
			} else if (move && upX <= downX - ((LiveActivity)mActivity).mScreenWidth/4) {
				((LiveActivity) mActivity).stop(false);
		        ((LiveActivity) mActivity).changeCH();
			}
			move = false;   //最後歸零
			break;
		default:
			break;
		}
		// Returning false leaves the event for the view's own handling.
		return false;
	}

}
