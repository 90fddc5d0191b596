/*
 * Shows one child activity at a time in the body area, chosen by the tab buttons or by the
 * "tab_type" extra it was opened with. Tab types 1 to 5 index TABS from 1, and setTab swaps the
 * body view for the chosen screen. Static fields expose this instance, the title bar, the tab bar
 * and the record button to other classes. Back is either passed to the playback tab's own group or
 * returns to MenuActivity.
 */
package com.gartalix.protech;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.gartalix.protech.setting.SettingActivity;

/**
 * 頁籤主畫面: 標題列、一次顯示一個子頁面的內容區、頁籤列。由 MenuActivity 以 "tab_type" 開啟。
 */
public class Table_Flow extends ActivityGroup {
	public static Table_Flow table_Flow;
	public static LinearLayout ll_title, ll_tabbtn;
	public static ImageButton btn_Record;
	private LinearLayout ll_body;
	/**
	 * The last tab set; onKeyDown reads it to decide how Back behaves.
	 */
	private int tabType = MenuActivity.TYPE_LIVE;

	// 依 MenuActivity.TYPE_LIVE (1) 到 TYPE_SETTING (5) 的順序
	private static final Class<?>[] TABS = { LiveActivity.class, PlayBackActivity.class, DownloadActivity.class,
			SaveListActivity.class, SettingActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table_flow);
		table_Flow = this;
		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		ll_tabbtn = (LinearLayout) findViewById(R.id.ll_tabbtn);
		ll_body = (LinearLayout) findViewById(R.id.ll_body);
		btn_Record = (ImageButton) findViewById(R.id.btn_record);

		setTabButton(R.id.btn_live, MenuActivity.TYPE_LIVE);
		setTabButton(R.id.btn_playback, MenuActivity.TYPE_PLAYBACK);
		setTabButton(R.id.btn_download, MenuActivity.TYPE_DOWNLOAD);
		// The record button opens the saved-list tab.
		setTabButton(R.id.btn_record, MenuActivity.TYPE_SAVRLIST);
		setTabButton(R.id.btn_setting, MenuActivity.TYPE_SETTING);

		// With no extra, the live tab is shown.
		setTab(getIntent().getIntExtra("tab_type", MenuActivity.TYPE_LIVE));
	}

	private void setTabButton(int id, final int type) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTab(type);
			}
		});
	}

	/**
	 * 內容區換成該頁籤的子頁面
	 */
	private void setTab(int type) {
		// Any type outside 1..TABS.length falls back to the live tab, so 0 or 6 both show
		// LiveActivity.
		if (type < MenuActivity.TYPE_LIVE || type > TABS.length) {
			type = MenuActivity.TYPE_LIVE;
		}
		tabType = type;
		// Types are 1-based, so type 2 maps to TABS[1], which is PlayBackActivity.
		Class<?> c = TABS[type - 1];
		ll_body.removeAllViews();
		// Each tab is started with its class name as the id, and its decor view fills the body in
		// place of the old one.
		ll_body.addView(getLocalActivityManager().startActivity(c.getName(),
				new Intent(this, c).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView(),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the live tab is told about configuration changes.
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current instanceof LiveActivity) {
			((LiveActivity) current).configurationChanged(newConfig);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tabType == MenuActivity.TYPE_PLAYBACK) {
				// On the playback tab, Back is handled by PlayBackActivity.group, and its result
				// is returned as it is.
				return PlayBackActivity.group.onKeyDown(keyCode, event);
			}
			startActivity(new Intent(this, MenuActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
