/*
 * Plays back the recording picked on the query screen and lets the user pause, resume and record
 * it to a file. onResume takes the row at PlaybackQueryActivity.selectPosition from
 * PlayBackActivity.playBackDataList and starts a GetPlayBackThread that reports back through
 * handler. The decoder is built only when the thread posts message 6, and is then handed to that
 * thread. onPause tears everything down in stopPlay, so each resume starts a fresh thread.
 */
package com.gartalix.protech;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

/**
 * 回放畫面: 播放 PlaybackQueryActivity 選的錄影，可暫停、繼續與錄影
 */
public class PlayBackVideoActivity extends Activity {
	private SurfaceView sfv_Video;
	private TextView tv_playtime;
	private ProgressBar progBar;
	private Button btn_pause;
	private ImageButton ibtn_record;
	private GetPlayBackThread playBackThread;
	private MediaDecoder mDecoder;
	/**
	 * Mirrors the pause state of the thread. It is reset to false on each resume so the button
	 * label and the thread agree.
	 */
	private boolean isPause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback_video);
		sfv_Video = (SurfaceView) findViewById(R.id.sfv_video_playback);
		tv_playtime = (TextView) findViewById(R.id.tv_playtime);
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		btn_pause = (Button) findViewById(R.id.btn_pause);
		ibtn_record = (ImageButton) findViewById(R.id.ibtn_record);

		btn_pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playBackThread == null) {
					return;
				}
				// The flag is flipped first, then the thread is told and the button relabelled, so
				// the label always shows the action the next tap will take.
				isPause = !isPause;
				if (isPause) {
					playBackThread.setPause();
				} else {
					playBackThread.setReplay();
				}
				btn_pause.setText(isPause ? R.string.pb_play : R.string.pb_pause);
			}
		});
		ibtn_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playBackThread == null) {
					return;
				}
				// A tap while recording stops it. The recording icon is set only when
				// startRecordingToFile reports success.
				if (playBackThread.isRecording()) {
					stopRecord(playBackThread);
				} else if (playBackThread.startRecordingToFile()) {
					ibtn_record.setImageResource(R.drawable.live_record_recording);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		HashMap<String, String> row = PlayBackActivity.playBackDataList.get(PlaybackQueryActivity.selectPosition);
		isPause = false;
		btn_pause.setText(R.string.pb_pause);
		progBar.setVisibility(View.VISIBLE);
		// mDecoder is null here after an earlier stopPlay, so the thread starts without a decoder
		// until handler receives message 6. BeginTime is passed twice, once as the start of the
		// range and once as a later argument.
		playBackThread = new GetPlayBackThread(this, row.get("IPADDRESS"), row.get("STREAMPORT"), row.get("ACCOUNT"),
				row.get("PASSWORD"), row.get("CHANNEL"), row.get("BeginTime"), row.get("EndTime"), handler,
				row.get("BeginTime"), mDecoder, row.get("ID"));
		playBackThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlay();
	}

	/**
	 * 錄影檔轉 MP4 在背景執行
	 */
	private void stopRecord(final GetPlayBackThread thread) {
		// The icon is reset at once on the UI thread, while stopRecordingToFile, which turns the
		// recording into an MP4, runs on its own thread so the screen is not blocked.
		ibtn_record.setImageResource(R.drawable.live_record);
		new Thread(new Runnable() {
			@Override
			public void run() {
				thread.stopRecordingToFile();
			}
		}).start();
	}

	private void stopPlay() {
		if (playBackThread != null) {
			// An active recording is stopped before the thread is told to stop, so the file gets
			// finished off.
			if (playBackThread.isRecording()) {
				stopRecord(playBackThread);
			}
			playBackThread.setRunning(false);
			playBackThread = null;
		}
		if (mDecoder != null) {
			mDecoder.release();
			mDecoder = null;
		}
		progBar.setVisibility(View.GONE);
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				// A message that arrives after stopPlay finds no thread and is dropped, so no
				// decoder is built for a playback that has already stopped.
				if (playBackThread == null) {
					break;
				}
				int[] wh = (int[]) msg.obj;
				// The two ints in msg.obj size both the decoder and its createDecoder call.
				mDecoder = new MediaDecoder(sfv_Video.getHolder(), PlayBackVideoActivity.this, wh[0], wh[1]);
				mDecoder.createDecoder(wh[0], wh[1]);
				playBackThread.setMediaDecoder(mDecoder);
				break;
			case 10:
				progBar.setVisibility(View.GONE);
				break;
			case 2:
				tv_playtime.setText(((String[]) msg.obj)[0]);
				break;
			// Messages 5 and 7 both end playback; only the text they show differs.
			case 5:
				stopPlay();
				tv_playtime.setText(R.string.pb_end);
				break;
			case 7:
				stopPlay();
				tv_playtime.setText(R.string.pb_nodata);
				break;
			}
		}
	};
}
