/*
 * Holds helpers shared across the app. Some query the device's vb.htm command page for its model,
 * its info and clock setting, all through camAction, vacronCamHttpAction and httpGet with the
 * stored Basic credentials. Others convert between local and UTC time strings, find the phone's
 * gateway and hotspot clients, and check the app version with a server. The network and file
 * helpers return an empty string, empty list or false instead of throwing, so callers must treat
 * "" as no answer.
 */
package com.gartalix.protech.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.gartalix.protech.R;
import com.gartalix.protech.wifihotspotutils.WifiApManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 共用工具: 設備查詢與設定(vb.htm)、時間轉換、檔案與版本檢查
 */
public class Util {

	public static final String DEVICE_TYPE_E08 = "E08";
	public static final String DEVICE_TYPE_E31A = "E31A";
	public static final String DEVICE_TYPE_E16 = "E16";
	public static final String DEVICE_TYPE_e08b = "e08b";
	public static final String DEVICE_TYPE_e31b = "e31b";
	public static final String DEVICE_TYPE_e55 = "e55";
	public static final String DEVICE_TYPE_e56 = "e56";
	public static final String DEVICE_TYPE_e31c = "e31c";
	public static final String DEVICE_TYPE_e31d = "e31d";

	/**
	 * The UTC form is written with a literal T and Z; it is parsed and formatted with the zone set
	 * to UTC.
	 */
	private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String LOCAL_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 連到手機熱點的設備IP (/proc/net/arp 中 flags 0x2 的 WiFi 介面)
	 */
	public static ArrayList<String> ConnectedToWiFiHotSpotList() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// Each line of /proc/net/arp holds the IP address, hardware type, flags, hardware
			// address, mask and device. Only entries with flags 0x2 on a wlan or ap interface are
			// kept.
			BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
			try {
				// The first line is the column header and is skipped.
				String line = br.readLine(); // 標題列
				while ((line = br.readLine()) != null) {
					String[] cols = line.trim().split("\\s+");
					if (cols.length >= 6 && cols[2].equals("0x2")
							&& (cols[5].startsWith("wlan") || cols[5].startsWith("ap"))) {
						list.add(cols[0]);
					}
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * WiFi DHCP 的 Gateway IP，沒有時為 0.0.0.0
	 */
	public static String getGatewayIP(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo info = wm.getDhcpInfo();
			// The gateway int keeps its lowest byte first, so the address is read from the low
			// end: 0x0101A8C0 gives 192.168.1.1. A missing DhcpInfo gives 0, which prints as
			// 0.0.0.0.
			int g = info == null ? 0 : info.gateway;
			return (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "." + ((g >>> 24) & 0xff);
		} catch (Exception e) {
			return "0.0.0.0";
		}
	}

	public static String getDefaultGateway(Context context) {
		return getGatewayIP(context);
	}

	public static String vacronCamHttpAction(String url, String authBase64, String params) {
		return vacronCamHttpAction(url, authBase64, params, Constants.DEFAULT_SOCKET_TIMEOUT);
	}

	/**
	 * GET url?params (Basic 認證)，回傳內容；失敗時回傳 ""
	 */
	public static String vacronCamHttpAction(String url, String authBase64, String params, int timeout) {
		// params are appended after "?" exactly as given, with no encoding.
		return httpGet(url + "?" + params, authBase64, timeout);
	}

	private static String httpGet(String url, String authBase64, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// A null credential sends the request with no Authorization header, as
			// versionCheckToServer does.
			if (authBase64 != null) {
				conn.setRequestProperty("Authorization", "Basic " + authBase64);
			}
			// Any status other than 200 gives "", the same as a thrown error, so callers cannot
			// tell the two apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the stream to its end in 4 KB chunks and closes it even when reading fails.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String camAction(String ip, String params, int timeout) {
		return vacronCamHttpAction("http://" + ip + "/vb.htm", Constants.AdminBase64EncodedStr, params, timeout);
	}

	public static String GetInfo_DeviceType(String ip) {
		return GetInfo_DeviceType(ip, Constants.DEFAULT_SOCKET_TIMEOUT);
	}

	/**
	 * 舊機型的型號查詢(getdevicetype)回覆
	 */
	public static String GetInfo_DeviceType(String ip, int timeout) {
		return camAction(ip, "getdevicetype", timeout);
	}

	/**
	 * 新機型的型號(getmodelname)，沒有時為 ""
	 */
	public static String GetInfo_DeviceType_2(String ip) {
		// Lines may end in CRLF or LF, and the first line with this prefix wins. A failed request
		// yields "", which matches no line, so "" is returned.
		String prefix = "OK getmodelname=";
		for (String line : camAction(ip, "getmodelname", Constants.DEFAULT_SOCKET_TIMEOUT).split("\r?\n")) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length()).trim();
			}
		}
		return "";
	}

	/**
	 * getdeviceinfo 的 key=value 各行
	 */
	public static HashMap<String, String> getInfo_DeviceInfo(String ip) {
		HashMap<String, String> map = new HashMap<String, String>();
		String reply = camAction(ip, "getdeviceinfo", Constants.DEFAULT_SOCKET_TIMEOUT);
		// Without the confirmation text the reply is ignored and an empty map is returned.
		if (reply.indexOf("OK getdeviceinfo") < 0) {
			return map;
		}
		for (String line : reply.split("\r?\n")) {
			int eq = line.indexOf('=');
			// Status lines starting with "OK " and lines with no key before "=" are skipped, and a
			// repeated key keeps its last value. For example, the line "name = x" stores name
			// mapped to x after trimming.
			if (eq > 0 && !line.startsWith("OK ")) {
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return map;
	}

	/**
	 * 將手機的日期時間設定到設備
	 */
	public static boolean isSetDate(String ip) {
		Date now = new Date();
		// Locale.US keeps the digits ASCII on phones set to other locales.
		String date = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now);
		String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now);
		String reply = camAction(ip, "newdate=" + date + "&newtime=" + time, Constants.DEFAULT_SOCKET_TIMEOUT);
		// Success needs both the date confirmation and the time confirmation in the reply.
		return reply.indexOf("OK newdate") >= 0 && reply.indexOf("OK newtime") >= 0;
	}

	/**
	 * 本地時間 yyyy-MM-dd?HH:mm:ss 轉 UTC yyyy-MM-ddTHH:mm:ssZ
	 */
	public static String dateToUTCDate(String local) {
		try {
			// Characters 0 to 9 and 11 to 18 are taken, so any separator at index 10, such as a
			// space or T, is accepted. The text is read in the phone's default zone, so in a UTC+8
			// zone 08:00:00 local becomes 00:00:00Z on the same day. Short or unparsable input
			// gives "".
			Date d = new SimpleDateFormat(LOCAL_PATTERN, Locale.US).parse(local.substring(0, 10) + " " + local.substring(11, 19));
			return format(d, UTC_PATTERN, TimeZone.getTimeZone("UTC"));
		} catch (Exception e) {
			return "";
		}
	}

	public static String UTCdateToDate(String utc) {
		return fromUTC(utc, LOCAL_PATTERN);
	}

	public static String UTCDateToTime(String utc) {
		return fromUTC(utc, "HH:mm:ss");
	}

	/**
	 * Parses the text as UTC and formats it in the phone's default zone; bad input gives "".
	 */
	private static String fromUTC(String utc, String pattern) {
		try {
			SimpleDateFormat in = new SimpleDateFormat(UTC_PATTERN, Locale.US);
			in.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format(in.parse(utc), pattern, TimeZone.getDefault());
		} catch (Exception e) {
			return "";
		}
	}

	private static String format(Date d, String pattern, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(zone);
		return f.format(d);
	}

	/**
	 * HH:mm:ss 比較，a 晚於 b 時為 true
	 */
	public static boolean compareTime(String a, String b) {
		// A plain string comparison, which needs zero-padded HH:mm:ss of equal length: "10:00:00"
		// against "09:00:00" gives true.
		return a.compareTo(b) > 0;
	}

	public static String replaceBlank(String s) {
		// null becomes "", and spaces, tabs, CR and LF are all removed.
		return s == null ? "" : s.replaceAll("[ \t\r\n]", "");
	}

	/**
	 * int 轉 4 bytes，低位在前
	 */
	public static byte[] toByteArray2(int value) {
		// For example, 0x12345678 gives the bytes 78 56 34 12.
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * NMEA 檢查碼: '$' 之後各字元的 XOR
	 */
	public static String GetCheckSum(String nmea) {
		int sum = 0;
		// A leading '$' is skipped and every later character is folded in, so pass only the
		// sentence body. For example, "$AB" gives 0x41 ^ 0x42 = 0x03, printed as "03".
		for (int i = nmea.startsWith("$") ? 1 : 0; i < nmea.length(); i++) {
			sum ^= nmea.charAt(i);
		}
		return String.format("%02X", sum & 0xff);
	}

	/**
	 * 刪除下載暫存檔
	 */
	public static void deleteDownloadTmpFile() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/街ほたる/videos");
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			// Only the download temp suffixes are deleted, so finished MP4 files stay. This is the
			// same folder SaveListActivity lists.
			if (name.endsWith("_D.h264") || name.endsWith("_Audio.audio") || name.endsWith("_Audio.aac")) {
				f.delete();
			}
		}
	}

	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			// Matches by full class name across all running services.
			if (serviceClass.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static String getPhoneGPSSwitch(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "Y" : "N";
	}

	/**
	 * 手機 WiFi 或 WiFi 熱點是否開啟
	 */
	public static boolean isOPen(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Either WiFi or the hotspot being on gives true. The hotspot check gives false when its
		// state cannot be read.
		return wm.isWifiEnabled() || new WifiApManager(context).isWifiApEnabled();
	}

	private static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static void showAboutDialog(Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.about_version, versionName(activity)))
				.setPositiveButton(R.string.about_confirm, null).show();
	}

	/**
	 * 向伺服器查詢版本: 回覆 7 個欄位，[1] 存入 ServerVersionNum 檔，結果以 what=1 交給 handler
	 */
	public static void versionCheckToServer(final Context context, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object[] fields = null;
				try {
					// The server answers with one comma-separated line. The split with -1 keeps
					// empty trailing fields, so field positions stay fixed. Only field 1 is
					// written to ServerVersionFileName, replacing its contents.
					String reply = httpGet(Constants.SERVER_URL + "?action=versionCheck&app=" + context.getPackageName()
							+ "&version=" + versionName(context), null, Constants.CONNECT_SERVER_TIMEOUT).trim();
					if (!reply.equals("")) {
						fields = reply.split(",", -1);
						if (fields.length > 1) {
							FileOutputStream out = context.openFileOutput(Constants.ServerVersionFileName, Context.MODE_PRIVATE);
							out.write(((String) fields[1]).getBytes("UTF-8"));
							out.close();
						}
					}
				} catch (Exception e) {
				}
				// A message with what=1 is sent every time. msg.obj is null when the request
				// failed or the answer was empty, and holds the split array otherwise.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = fields;
				handler.sendMessage(msg);
			}
		}).start();
	}

	public static String ReadStringFromFile(String name, Context context) {
		try {
			FileInputStream in = context.openFileInput(name);
			// A missing file gives "", the same as an empty one.
			return new String(readAll(in), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 版本比較: installed 比 server 舊時為 "N"，否則 "Y"
	 */
	public static String versionCompare(String installed, String server) {
		// Parts compare as numbers rather than text, so 1.10 is newer than 1.9. A missing or
		// non-numeric part counts as 0, so "1.0" equals "1".
		String[] a = installed.trim().split("\\.");
		String[] b = server.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? toInt(a[i]) : 0;
			int y = i < b.length ? toInt(b[i]) : 0;
			if (x != y) {
				// For example, installed 1.2 against server 1.10: part 1 is 2 < 10, so the result
				// is "N". Equal versions fall through to "Y".
				return x < y ? "N" : "Y";
			}
		}
		return "Y";
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
