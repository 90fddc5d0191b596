/*
 * Collects the WiFi name, password, server address and port from the form and, when the button is
 * tapped, starts a SettingDevice_AP thread with them. The thread answers through handler: message
 * 9 carries text to show, and message 52 carries a map whose ID and IP values fill the success
 * text.
 */
package com.gartalix.protech.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.gartalix.protech.R;

import java.util.HashMap;

/**
 * 設備 WiFi 與伺服器設定，由 SettingDevice_AP 送到設備
 */
public class SettingActivity extends Activity {
	private EditText et_ssid, et_password, et_address, et_port;
	private CheckBox cb_mobile;
	private TextView tv_result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		et_ssid = (EditText) findViewById(R.id.et_ssid);
		et_password = (EditText) findViewById(R.id.et_password);
		et_address = (EditText) findViewById(R.id.et_address);
		et_port = (EditText) findViewById(R.id.et_port);
		cb_mobile = (CheckBox) findViewById(R.id.cb_mobile);
		tv_result = (TextView) findViewById(R.id.tv_result);

		findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old result is cleared before a new attempt so a stale answer is not left
				// showing.
				tv_result.setText("");
				// The fixed 0 and the checkbox value go to SettingDevice_AP as given: a checked
				// box sends 0, an unchecked one sends 1.
				new SettingDevice_AP(SettingActivity.this, handler, et_ssid.getText().toString(),
						et_password.getText().toString(), et_address.getText().toString(),
						et_port.getText().toString(), 0, cb_mobile.isChecked() ? 0 : 1).start();
			}
		});
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 9) {
				tv_result.setText((String) msg.obj);
			} else if (msg.what == 52) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) msg.obj;
				// ID and IP from the map fill the placeholders of R.string.setting_ok, in that
				// order.
				tv_result.setText(getString(R.string.setting_ok, map.get("ID"), map.get("IP")));
			}
		}
	};
}
