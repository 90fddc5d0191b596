/*
 * Fixed values shared across the app: two server endpoints, a Base64 form of a fixed user:password
 * pair, a default stream port, a folder name, a path-splitting pattern, timeouts, maximum screen
 * dimensions, a frame-data size limit and two file names. Everything is static final and set once
 * when the class loads.
 */
package com.gartalix.protech.setting;

import android.util.Base64;

import java.util.regex.Pattern;

public class Constants {
	/**
	 * 指定P2P伺服器網址
	 */
	public static final String P2P_SERVER_URL = "http://p2p01.cam-cloud.example/cloudWeb/p2pAction.do";
	
	
	/**
	 * 管理者帳密Base64編碼
	 */
	public static final String AdminBase64EncodedStr = new String(Base64.encode("admin:admin".getBytes(), Base64.NO_WRAP));
	
	/**
	 * 預設串流PORT
	 */
	public static final int DEFAULT_CX001_STREAM_PORT = 80;
	
	/**
	 * 資料夾預設名稱
	 */
	public static final String default_Folder_Name = "camcloud";
	/**
	 * Compiled once so callers can split paths on '/' without recompiling the pattern each time.
	 */
	public static final Pattern DIR_SEPORATOR = Pattern.compile("/");
	
	public static final String SSID_NAME = "SSID";
	/**
	 * 10*1000 = 10,000.
	 */
	public static final int DEFAULT_SOCKET_TIMEOUT = 10*1000;
	/**
	 * 20*1000 = 20,000, twice the default socket timeout.
	 */
	public static final int CONNECT_SERVER_TIMEOUT = 20*1000;
	
	//可允許的畫面尺寸
	public static final int SCREEN_HEIGHT_MAX = 640;
	public static final int SCREEN_WIDTH_MAX = 480;
	
	/**
	 * 1024*512 = 524,288.
	 */
	public static final int ENCODE_FRAME_DATA_MAX_LENGTH = 1024*512;
	
	public static final String SERVER_URL = "http://cloudapi.cam-cloud.example/cloudWeb/pushAction.do";
	public static final String ServiceCanRunningFileName = "ServiceCanRunningFlag";
	public static final String ServerVersionFileName = "ServerVersionNum";
}
