/*
 * Background thread that asks a network device over a raw socket for the recordings between two
 * times and hands the result to a Handler. run calls socketConnect, which first calls connect to
 * open a socket with a 5 s timeout, then opens a second socket and sends the HTTP request built by
 * InitRequest. It skips two reply lines with SocketRecvLine, reads the rest to end of stream,
 * parses the JSON recordlist and sorts the records by start time. It then closes the connection
 * and posts the list with what = 1, even when the connection or parsing failed.
 */
package com.gartalix.protech;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.gartalix.protech.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPBListThread extends Thread 
{
	String strDate="";
	String strStartDateTime="";
	String strEndDateTime="";
	String strIPAddress="";
	String strStreamPort="";
	String strChannel="";
	String strRecordType="";
	String strAccount="";
	String strPassword="";
	
	Handler Hand = null;
	String XM_SessionID = "";
	Socket clientSocketQuery = null;
	InputStream is = null;
    OutputStream os = null;
    byte[] cmd = null;
    int len = 0;
    byte[] playBacktempData = null;
    String data = "";
                                        
    ArrayList<HashMap<String, String>> playbackdoc = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> playbackdoc2 = new ArrayList<HashMap<String, String>>();
    
    ArrayList<String> sortData = new ArrayList<String>();
    
	Message msg = new Message(); 
	boolean bIsP2P = false;
	String sUID = "";    
	boolean isRunning = true;
	int connectTimeOut = 2000;
	/**
	 * Result list, made new at the start of each socketConnect and returned by getList; each entry
	 * has START_UTC, END_UTC, START, END and ID keys.
	 */
	ArrayList<HashMap<String, Object>> aryPlayBackDataList = new ArrayList();
	
	public GetPBListThread(
			String strStartDateTime, String strEndDateTime, 
			String strIPAddress, String strStreamPort, String strChannel,
			String strAccount, String strPassword, Handler handler)
	{
		this.strStartDateTime = strStartDateTime;
		this.strEndDateTime = strEndDateTime;
		this.strIPAddress = strIPAddress;
		this.strStreamPort = strStreamPort;
		this.strChannel = strChannel;
		this.strAccount = strAccount;
		this.strPassword = strPassword;
		
		Hand = handler;		
	}

	/**
	 * Closes in order and nulls each field. An exception from one close skips the rest and is
	 * ignored.
	 */
	public void closeConnect() {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (clientSocketQuery != null) {
				clientSocketQuery.close();
				clientSocketQuery = null;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void run()
	{		
		socketConnect();
	}
	
	private void socketConnect()
	{		

		// One buffer serves both the header lines and the body chunks, so a line longer than 8192
		// bytes is cut.
		byte[] btResultTmpAddress = new byte[8192];		
		aryPlayBackDataList = new ArrayList<HashMap<String, Object>>();
		
		try {
			// If this first connection fails, no request is sent and an empty list is posted.
			boolean isConnect = connect(strIPAddress, Integer.valueOf(strStreamPort));
				
			if (isConnect) {				
				clientSocketQuery = new Socket();
				clientSocketQuery.connect(new InetSocketAddress(strIPAddress,
						Integer.valueOf(strStreamPort)), 3000);

				// These locals hide the fields. closeConnect closes the field streams and
				// whichever socket clientSocketQuery holds at that point.
				InputStream is = clientSocketQuery.getInputStream();
				OutputStream os = clientSocketQuery.getOutputStream();	
				
				// Basic credentials, e.g. "admin:1234" encodes to "YWYatD11JWSaTQ==".
				String loginstring = strAccount + ":"+ strPassword; 
				String encoding = new String(Base64.encode(loginstring.getBytes(),Base64.NO_WRAP));
				os.write(InitRequest(strIPAddress, encoding, Util.dateToUTCDate(strStartDateTime), Util.dateToUTCDate(strEndDateTime), "30"));
	
			Log.i("TAG", "GetPBListThread socketConnect 003, " + Util.dateToUTCDate(strStartDateTime) + "," + Util.dateToUTCDate(strEndDateTime));			
			
			// skip the status line and the first header line, then read the body up to the end of the connection
			len = SocketRecvLine(is, btResultTmpAddress,btResultTmpAddress.length);				
			if (len > 0) 
			{				
				len = SocketRecvLine(is, btResultTmpAddress, btResultTmpAddress.length);
				if (len > 0) 
				{				
					Thread.sleep(500);
					
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					// Reads until end of stream, so the whole body must arrive before the server
					// closes the connection.
					while ((len = is.read(btResultTmpAddress, 0,btResultTmpAddress.length)) > 0)
						body.write(btResultTmpAddress, 0, len);
					byte[] temp = body.toByteArray();
					len = temp.length;
		
					if (len > 0)
					{												
						String result = Util.replaceBlank(new String(temp));
						JSONObject jo = new JSONObject(result);
						JSONArray ja = jo.getJSONArray("recordlist");
						ArrayList<String> lst = new  ArrayList<String>();
						// This local hides the field of the same name and holds maps of Object
						// values.
						ArrayList<HashMap<String, Object>> playbackdoc2 = new  ArrayList<HashMap<String, Object>>();
						
						for (int i = 0; i < ja.length(); i++) {
							 jo = ja.getJSONObject(i);
							 Log.d("TAG",jo.toString());
							 HashMap<String, Object> temphash = new HashMap<String, Object>();
							 // A start or end that is not a string throws ClassCastException,
							 // caught below. aryPlayBackDataList is only filled after this loop,
							 // so the posted list is then empty.
							 String starttime=(String) jo.get("start");
							 String endtime=(String) jo.get("end");
							 temphash.put("START_UTC", Util.UTCdateToDate(starttime));
							 temphash.put("END_UTC",Util.UTCdateToDate(endtime));
							 temphash.put("START", Util.UTCDateToTime(starttime));
							 temphash.put("END",Util.UTCDateToTime(endtime));
							 temphash.put("ID", jo.get("id"));					
							 // The sort is by string order, so it matches time order only when
							 // Util.UTCDateToTime returns fixed-width text.
							 lst.add((String) temphash.get("START"));
							 playbackdoc2.add(temphash);					
						}
						if(lst.size()>0){
							Collections.sort(lst);
						}
						
						// order the records by start time
						for(int i=0;i<lst.size();i++){
							String start = lst.get(i);
							for(int j=0;j<playbackdoc2.size();j++){
								HashMap<String, Object> str = playbackdoc2.get(j);
								if(str.get("START").toString().equals(start)){
									aryPlayBackDataList.add(str);
									playbackdoc2.remove(j);
									break;
								}
							}
						}
					} 
				} 
			} 
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d("TAG", String.valueOf(e.getMessage()));
			closeConnect();						
		}		
		
		// Calling this again after the catch does nothing more, since closeConnect nulls the
		// fields.
		closeConnect();
		
		// obj is the same list that getList returns.
		msg = new Message(); 
		msg.what = 1;
		msg.obj = aryPlayBackDataList;
        Hand.sendMessage(msg);	
		
	}

	/**
	 * Reads one byte at a time, drops '\r' and stops at '\n'. Returns the line length: "HTTP/1.1
	 * 200 OK\r\n" gives 15. It returns 0 for an empty line, -1 on end of stream or error, and
	 * iBufLen if the buffer fills.
	 */
	private int SocketRecvLine(InputStream iStream, byte[] btResultTmp, int iBufLen) 
	{
		int iOffSet = 0;
		for (int i = 0; i < iBufLen; i++) 
		{
			// Zero-filling makes the bytes after the line read as 0, including where the '\n' was.
			btResultTmp[i] = 0;
		}
		while (true) 
		{
			try 
			{
				if (iStream.read(btResultTmp, iOffSet, 1) <= 0) 
				{
					iOffSet = -1;
					break;
				}
				if (btResultTmp[iOffSet] == '\n') 
				{
					btResultTmp[iOffSet] = 0;
					break;
				}
				if (btResultTmp[iOffSet] == '\r') 
				{
					continue;
				}
				iOffSet++;
				if (iOffSet >= iBufLen) 
				{
					break;
				}
			} 
			catch (Exception ex) 
			{
				iOffSet = -1;
				ex.printStackTrace();
				break;
			}
		}
		return iOffSet;
	}

	/**
	 * Closes any earlier streams and socket, then stores the new ones in the fields. Any exception
	 * gives false.
	 */
	private boolean connect(String sIPAddrr, int iPort) {
		boolean isConnect = false;
		try {			
			if (is != null) 
			{
				is.close();
				is = null;
			}

			if (os != null) {
				os.close();
				os = null;
			}

			if (clientSocketQuery != null) 
			{
				clientSocketQuery.close();
				clientSocketQuery = null;
			}

			clientSocketQuery = new Socket();
			clientSocketQuery.connect(new InetSocketAddress(sIPAddrr, iPort),
					5000);

			is = clientSocketQuery.getInputStream();
			os = clientSocketQuery.getOutputStream();
			isConnect = true;
		}		
		catch (Exception e) 
		{
			isConnect = false;
			e.printStackTrace();
		}
		return isConnect;
	}
	
	/**
	 * The returned array is at least 500 bytes and zero-filled past the request text, so a short
	 * request is followed by zero bytes on the wire.
	 */
	private byte[] InitRequest(String address, String encoding, String begin, String end, String maxcount)
    {
         String sInitRequest = "GET /recordlist.cgi?starttime="+begin+"&endtime="+end+"&maxcount="+maxcount+" HTTP/1.1\r\n"
                             + "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n"
                             + "User-Agent: VacronViewer for Android\r\n"
                             + "Authorization: Basic "+encoding+"\r\n"
                             + "Host: "+address+"\r\n"
                             + "Connection: Keep-Alive\r\n\r\n"; 
        
        byte[] btResult = new byte[Math.max(500, sInitRequest.getBytes().length)];
        for (int i = 0; i < btResult.length; i++)
            btResult[i] = 0;
        System.arraycopy(sInitRequest.getBytes(), 0, btResult, 0, sInitRequest.getBytes().length);
        return btResult;
    }
	
	
	/**
	 * Returns the live list. A reference taken before socketConnect runs still points to the
	 * earlier list.
	 */
	public ArrayList<HashMap<String, Object>> getList()
	{
		return aryPlayBackDataList;
	}
}
