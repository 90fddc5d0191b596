/*
 * Downloads recorded video, and any audio, for one or two camera channels from a recorder over a
 * raw socket that takes HTTP-style requests, then muxes the result into an MP4 file. run walks the
 * segment list and calls runNVR_Download once per segment. That method drives a state machine: it
 * reads header lines with SocketRecvLine, reads each frame body, appends H.264 data to a .h264
 * file and decoded PCM to a .audio file, and calls saveToMP4 once the stream passes the requested
 * end time. A watchdog inner thread shares currDateTime and the socket fields with the download
 * loop, and closes the connection when the loop stalls, which makes the loop reconnect. Progress
 * and completion reach the caller as Handler messages, and every loop exits at its next check of
 * m_running.
 */
package com.gartalix.protech;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.gartalix.protech.util.Util;
import com.coremedia.iso.boxes.Container;
import com.fuho.audio.G711UCodec;
import com.fuho.audio.jni.nativefaacAudio;
import com.fuho.audio.jni.nativefaadAudio;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class GetDownloadThread extends Thread{
	/**
	 * Shared stop flag for the download loop and the watchdog thread. The download clears it
	 * itself when it reaches the end time, or when no usable frame arrives for 15 s after data
	 * starts.
	 */
	private boolean m_running = false;
	private DownloadActivity m_downActivity = null;	


	private final int FIND_00dcH264_01dcH264 = 2;
	private final int RECONNECT = 100;
	private final int FIND_NVR_BOUNDARY_STR = 401;
	private final int FIND_NVR_BOUNDARY = 402;
	private final int FIND_NVR_FRAME_SIZE = 403;
	private final int FIND_NVR_FRAME = 404;
	private final int FIND_NVR_AUDIO_FRAME_SIZE = 405;
	private final int FIND_NVR_AUDIO_FRAME = 406;
	/**
	 * Current step of the receive state machine in runNVR_Download. Each new connection resets it
	 * to FIND_NVR_BOUNDARY. RECONNECT is handled by the default branch, which closes the socket so
	 * the next pass reconnects.
	 */
	private int state = FIND_00dcH264_01dcH264;
	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;
	/**
	 * Set true at the first SPS or PPS unit and never cleared, so the .h264 file starts with
	 * parameter sets and every later matching frame is written.
	 */
	private boolean haveIFrame = false;
	private String playBack_StartTime;
	private String playBack_EndTime = "";
	/**
	 * Time to request playback from. Only characters 0-9 and 11-18 are read, so a '+' or a space
	 * at index 10 both work. It advances with each saved frame, so a reconnect resumes near where
	 * the stream stopped.
	 */
	private String currPlayDateTime = "";
	/**
	 * Start time of the whole download; each channel starts from it.
	 */
	private String orgPlayDateTime = "";
	private String playBack_IPAddress = ""; 
	private String Stream_Port = "";
	private String Account = "";
	private String Password = "";
	private Handler handler = null;
	private int framerate = 23;
	private final String STORAGE_QUERY_PACKET_TAG = "STOR";
	private final int QUERY_PB_GET_SEGMENTS = 3;
	
	boolean isPause = false;
	boolean checkIFrame = true;
	boolean canDecode = false;
	int wh[] = null;
	FileOutputStream fos = null;
	FileOutputStream fos_Audio = null;
	String h264FileName ="";
	String audioFileName ="";
	/**
	 * Last X-Framerate header value. saveToMP4 replaces values above 30 with 25 and values below 5
	 * with 15.
	 */
	int iVideoFrameRate = 25;
	GetDownloadSubThread subThread = null;
	/**
	 * Wall-clock time of the latest pass of the download loop, compared with now by the watchdog.
	 * Zero until the first pass, which turns the check off.
	 */
	long currDateTime = 0;
	
	/**
	 * Zero-based channel index, sent in the request and used to index the per-channel resume
	 * arrays; file names use mCH+1.
	 */
	private int mCH;
	boolean isDual = false;
	private String saveFileNameLead = "";
	boolean isDownloadFinish = false;
	boolean isSaveFailed = false;
	/**
	 * Length of the whole requested range in milliseconds, the divisor for progress. It stays 0 if
	 * either time fails to parse.
	 */
	double lTotalDiff = 0;
	Date endDate =null;
	Date startDate =null;
	nativefaadAudio aacd = null;
	/**
	 * Progress already reported, from 0 to 100. Only the increase is sent to the handler.
	 */
	long iProgress = 0;
	/**
	 * One map per recorded segment, read for the keys BeginTime, EndTime and ID.
	 */
	ArrayList<HashMap<String, String>> playBackDataList = new ArrayList<HashMap<String,String>>(); 

	/**
	 * Stores the connection and range settings. channel must parse as an integer, or
	 * Integer.valueOf throws. m_running starts true so run's loops can begin at once.
	 */
	public GetDownloadThread(DownloadActivity activity, String playBack_IPAddress, String port, String account, String password, String channel, String playBack_StartTime, String playBack_EndTime,Handler handler, boolean isDual ,ArrayList<HashMap<String, String>> playBackDataList) { 
		this.m_downActivity = activity;
		mCH = Integer.valueOf(channel);
		this.playBack_StartTime = playBack_StartTime;
		currPlayDateTime = playBack_StartTime;
		orgPlayDateTime = playBack_StartTime;
		this.playBack_EndTime = playBack_EndTime;
		
		Log.i("TAG", "currPlayDateTime :"+currPlayDateTime);
		Log.i("TAG", "playBack_EndTime :"+playBack_EndTime);
		this.playBack_IPAddress = playBack_IPAddress;
		this.Stream_Port = port;
		this.Account = account;
		this.Password = password;
		this.handler = handler;	
		this.isDual = isDual;
		m_running = true;
		this.playBackDataList=playBackDataList;
		
	}

	/**
	 * Passing false makes the download and watchdog loops exit at their next check and closes the
	 * video file at once. The audio file and socket are closed by run or the loop as they unwind.
	 */
	public void setRunning(boolean running) {
		m_running = running;
		Log.i("TAG", "B002 m_running:"+m_running);
		try {			
			if (fos != null) {
				fos.close();
				fos = null;
			}
		} catch (Exception e2) {
		}
	}

	/**
	 * Reads b[0..3] as a little-endian int with b[0] lowest: {0x01,0x02,0x00,0x00} gives 0x0201 =
	 * 513. Arrays shorter than four bytes throw.
	 */
	public static int toInt2(byte[] b) {
		int result = 0;
		for (int i = 3; i >= 0; i--) {
			result = result << 8 | (b[i]& 0xFF );
		}
		return result;
	}
	
	
		
	/**
	 * Watchdog that checks once a second. Closing the socket from here ends a blocked read with an
	 * exception, so the download loop reconnects instead of hanging.
	 */
	public class GetDownloadSubThread extends Thread{		
		@Override
		public void run() {
			while(m_running) {
				try {
					if(currDateTime > 0) {
						// More than 20 s since the download loop last passed its top means it is
						// stuck in a read.
						if ((new Date().getTime()) - currDateTime > 20000){
							Log.i("TAG","SubThread");
							CloseConn1();
						}
					}
					Thread.sleep(1000);
					
				} catch (Exception e) {
				}
			}
		}
		
	}
	
	public void run() {
		SimpleDateFormat sdformat;
		// The watchdog starts before any connection, so a stall during the very first read is also
		// caught.
		subThread =new GetDownloadSubThread();
		subThread.start();
		// File names come from the start time with '+' turned into '_' and ':' into '-', so
		// 'YYYY-MM-DD+hh:mm:ss' becomes 'YYYY-MM-DD_hh-mm-ss'.
		saveFileNameLead = playBack_StartTime.replace("+", "_");
		saveFileNameLead = saveFileNameLead.replace(":", "-");
		sdformat = new SimpleDateFormat();
		sdformat.applyPattern("yyyy-MM-dd HH:mm:ss");
		try {
			// Characters 0-9 hold the date and 11-18 the time, and the separator at index 10 is
			// skipped. A parse failure leaves lTotalDiff at 0.
			startDate = sdformat.parse(playBack_StartTime.substring(0,10)+" "+playBack_StartTime.substring(11,19));
			endDate = sdformat.parse(playBack_EndTime.substring(0,10)+" "+playBack_EndTime.substring(11,19));
			lTotalDiff = endDate.getTime() - startDate.getTime();
		} catch (Exception e2) {
			
		}
		
		if(isDual) {//兩頻道都要下載
			//ch2
			mCH = 1;
			createH264File();
			
			// With more than one segment, the first request starts one second before the range
			// start, e.g. hh:mm:10 becomes hh:mm:09. The result has a space separator, which the
			// request builder accepts.
			if(playBackDataList.size()>1) {
				Date dateTmp2;
				try {
					dateTmp2 = sdformat.parse(orgPlayDateTime.substring(0,10)+" "+orgPlayDateTime.substring(11,19));
	
					Date currentDate = new Date();
					currentDate.setTime(dateTmp2.getTime() - 1000);
					orgPlayDateTime = sdformat.format(currentDate);
				} catch (Exception e) {
				}
			}
			currPlayDateTime = orgPlayDateTime;
			Log.i("TAG", "001 currPlayDateTime :"+currPlayDateTime+","+playBackDataList.size());
			// Each segment gets its own connection with its ID and end time, with 2 s between
			// requests. Once a download reaches the end time it clears m_running, so the remaining
			// calls return without connecting.
			for(int i = 0;i<playBackDataList.size();i++) {
				runNVR_Download(playBackDataList.get(i).get("EndTime"),playBackDataList.get(i).get("ID"), i);
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
			// Files are closed here as well, for the case where the loop stopped without saving.
			try {			
				if (fos != null) {
					fos.close();
					fos = null;
				}
				if (fos_Audio != null) {
					fos_Audio.close();
					fos_Audio = null;
				}
			} catch (Exception e2) {
			}
			// m_running is turned back on only when the first channel ended by reaching the end
			// time. A user stop or the no-data timeout therefore also skips the second channel.
			if(isDownloadFinish) {
				m_running = true;
			}
			
			//ch1
			mCH = 0;
			// Both channels start from the same original time.
			currPlayDateTime = orgPlayDateTime;
			createH264File();
			for(int i = 0;i<playBackDataList.size();i++) {
				runNVR_Download(playBackDataList.get(i).get("EndTime"),playBackDataList.get(i).get("ID"), i);
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
			try {			
				if (fos != null) {
					fos.close();
					fos = null;
				}
				if (fos_Audio != null) {
					fos_Audio.close();
					fos_Audio = null;
				}
			} catch (Exception e2) {
				
			}
		}else {
			
			if(playBackDataList.size()>1) {
				Date dateTmp2;
				try {
					dateTmp2 = sdformat.parse(orgPlayDateTime.substring(0,10)+" "+orgPlayDateTime.substring(11,19));
					Date currentDate = new Date();
					currentDate.setTime(dateTmp2.getTime() - 1000);
					orgPlayDateTime = sdformat.format(currentDate);

					Log.i("TAG","002-1 currPlayDateTime :"+currPlayDateTime+","+orgPlayDateTime);
				}catch(Exception ex) {
					ex.printStackTrace();
					Log.e("TAG", String.valueOf(ex.getMessage()));
				}
			}
			currPlayDateTime = orgPlayDateTime;
			Log.i("TAG", "002 currPlayDateTime :"+currPlayDateTime+","+orgPlayDateTime+","+playBackDataList.size());
			createH264File();
			for(int i = 0;i<playBackDataList.size();i++) {
				runNVR_Download(playBackDataList.get(i).get("EndTime"),playBackDataList.get(i).get("ID"), i);
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
			try {			
				if (fos != null) {
					fos.close();
					fos = null;
				}
				if (fos_Audio != null) {
					fos_Audio.close();
					fos_Audio = null;
				}
			} catch (Exception e2) {
				
			}
		}
		
		
		
		// The AAC decoder is released once for the whole run, then the socket is closed.
		if(aacd != null){
			aacd.nativeAACClose();
			aacd = null;
		}
		CloseConn1();
		
	}
	
	
	/**
	 * Downloads one segment: it connects with the segment ID and currPlayDateTime, then runs the
	 * state machine until the stream ends at the segment end, the overall end time is reached, or
	 * m_running turns false. A failure inside a pass closes the socket, and after 1 s the next
	 * pass reconnects from the last saved frame.
	 */
	private void runNVR_Download(String endTime,String ID, int index) {

		// Capacity of recdata. It grows to the largest video frame seen so the buffer is reused.
		int READ_LINE_LEN = 100;
		byte []recdata = new byte[100];
		byte []temp1 = new byte[1024];
		// Start code plus the first NAL header byte. Only frames whose first five bytes match one
		// of these four patterns are kept.
		byte recdata_I1[] = {0x0,0x0,0x0,0x1,0x67}; //SPS
		byte recdata_I2[] = {0x0,0x0,0x0,0x1,0x68}; //PPS
		byte recdata_I3[] = {0x0,0x0,0x0,0x1,0x61}; //Slice
		byte recdata_I4[] = {0x0,0x0,0x0,0x1,0x41};
		byte recSeg[] = new byte[5];
		
		
		SimpleDateFormat sdformat,sdformat1, sdformat2,sdformat3;
		// sdformat parses and formats times with a space separator, and sdformat2 formats request
		// times with '+'.
		sdformat = new SimpleDateFormat();
		sdformat.applyPattern("yyyy-MM-dd HH:mm:ss");	
		sdformat1 = new SimpleDateFormat();
		sdformat1.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");	
		sdformat2 = new SimpleDateFormat();
		sdformat2.applyPattern("yyyy-MM-dd+HH:mm:ss");	
		sdformat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		sdformat3.setTimeZone(TimeZone.getTimeZone("UTC"));

		int audioCodec = 0;
		int s1 = 0;
		int badNUM = 0;
		int iRetryCount = 0;
		int i = 0;
		int j = 0;
		int l = 0;
		int audioFrameLen = 0;
		int videoFrameLen = 0;

		// For each channel, the first 2048 bytes or fewer of the last saved frame. Together with
		// videoLenTmpA (that frame's length) and videoLongTimeA (its second), it marks the point
		// to resume from after a reconnect.
		byte tempbytev[][] = new byte[2][2048];
		int audioSamplerate = 8000;

		long videoLonTime = 0;
		int[] videoLenTmpA = new int[2];
		long[] videoLongTimeA = new long[2];
		String videoTimeTemp = "";
		long lastVideoTime = 0;
		int sameVideoTimeCount = 0;
		long dTmpA1;
		Date STime = null;
		G711UCodec _G711UCodec = null;
		short[] pcmdata = null;
		String lastPlayDateTime = "";
		long firstSocketRecvTime = 0;
		boolean isFrameSaved = false;
		try {
			// endDate is parsed again on each call because, for the last segment, the code below
			// moves it to the last frame time.
			startDate = sdformat.parse(playBack_StartTime.substring(0,10)+" "+playBack_StartTime.substring(11,19));
			endDate = sdformat.parse(playBack_EndTime.substring(0,10)+" "+playBack_EndTime.substring(11,19));
			// STime is this segment's end time.
			STime = sdformat.parse(endTime.substring(0,10)+" "+endTime.substring(11,19));
		} catch (Exception e1) {
			
		}

		videoLenTmpA[0] = 0;
		videoLenTmpA[1] = 0;
		videoLongTimeA[0] = 0;
		videoLongTimeA[1] = 0;
		Log.i("TAG", "runNVR_Download Start ~~");
		boolean checkPlayTimeStamp = false;
		int reading = -1;
		boolean resume =  false;
		boolean bTmp = false;
		while(m_running && !bTmp) {
			try {	
				// Heartbeat for the watchdog: a pass that blocks for more than 20 s gets its
				// socket closed.
				currDateTime = new Date().getTime();
				if(!m_running) {
					break;
				}
				if(clientSocket == null) {
					// After a reconnect with a saved frame, the request starts one second before
					// that frame and resume mode turns on. In resume mode, frames are dropped
					// until the saved frame is seen again. Example: a saved frame at second
					// 10:00:05 gives a request at 10:00:04.
					if(videoLenTmpA[mCH] > 0 && videoLongTimeA[mCH] > 0) {
						Date tmpDate = new Date();
						tmpDate.setTime((videoLongTimeA[mCH]-1)*1000);
						currPlayDateTime = sdformat2.format(tmpDate);
						Log.i("TAG", "續傳 001:"+sdformat2.format(tmpDate));
						resume = true;
					}
					state = FIND_NVR_BOUNDARY;
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024*200);		
					// The connect timeout is 5 s. A failed connect throws to the catch below,
					// which waits 1 s, and the next pass tries again.
					clientSocket.connect(new InetSocketAddress(playBack_IPAddress, Integer.valueOf(Stream_Port)), 5*1000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					// Credentials are sent as HTTP Basic: Base64 of 'account:password' without
					// line breaks.
					byte[] authbyte  = Base64.encode((Account + ":" + Password).getBytes(), Base64.NO_WRAP);
					String auth = new String(authbyte);
					byte[] req  = InitRequest_NVRTI(mCH, playBack_IPAddress, auth, currPlayDateTime, ID);
				
					os.write(req);
					os.flush();
					
					Log.i("TAG", "B001, currPlayDateTime:"+currPlayDateTime+","+playBack_StartTime+","+playBack_EndTime);
							
					iRetryCount = 0;
				}
				// Once data has started, 15 s without a single recognized video frame ends the
				// download with message 5.
				if(!isFrameSaved && firstSocketRecvTime > 0) {
					if(((new Date().getTime()) - firstSocketRecvTime) > (1000*15)) {
						Message message1 = new Message();
						message1.what = 5;
						handler.sendMessage(message1);
						m_running = false;
					}
				}
				switch(state) {
					// Scans lines until a part header names its type: video/h264 or audio selects
					// the matching header parser, and other non-empty lines are skipped.
					case FIND_NVR_BOUNDARY:
						reading = SocketRecvLine(is, temp1, temp1.length);
						if(reading > 0) {
							if(firstSocketRecvTime == 0) {
								firstSocketRecvTime =  new Date().getTime();
							}
							String text = new String(temp1);
							if(text.indexOf("video/h264") >= 0){
								state = FIND_NVR_FRAME_SIZE; 
								iRetryCount = 0;								
							}else if (text.indexOf("audio") >= 0) {
								state = FIND_NVR_AUDIO_FRAME_SIZE;
							}
							break;
						}
						// A blank line: keep scanning.
						if(reading == 0) {
							break;
						}
						// connection closed: the segment is done once the last frame reached its end time
						if(videoLonTime + 1000 >= STime.getTime()) {
							// Example: with a segment end of 10:30:00 and a last frame at
							// 10:29:59, 10:29:59 plus 1 s reaches the end, so the segment counts
							// as complete.
							bTmp = true;
							Date lastDate = new Date();
							lastDate.setTime(videoLonTime);
							Date segEndDate = new Date();
							segEndDate.setTime(STime.getTime() - 1000);
							// For a following segment, the next request starts at that segment's
							// BeginTime when it is not earlier than this segment's end, and
							// otherwise at this segment's end.
							if(index < playBackDataList.size() - 1) {
								String nextBeginTime = playBackDataList.get(index + 1).get("BeginTime");
								Date nextDate = sdformat.parse(nextBeginTime.substring(0,10)+" "+nextBeginTime.substring(11,19));
								if(nextDate.getTime() >= STime.getTime()) {
									Date tmpDate = new Date();
									tmpDate.setTime(nextDate.getTime());
									currPlayDateTime = sdformat.format(tmpDate);
									Log.i("TAG", "001 rec_end = true,"+sdformat.format(lastDate)+","+sdformat.format(tmpDate)+","+currPlayDateTime+","+nextBeginTime+","+sameVideoTimeCount);
								}else {
									Date tmpDate = new Date();
									tmpDate.setTime(STime.getTime());
									currPlayDateTime = sdformat.format(tmpDate);
									Log.i("TAG", "001-1 rec_end = true,"+sdformat.format(lastDate)+","+sdformat.format(tmpDate)+","+currPlayDateTime+","+nextBeginTime+","+sameVideoTimeCount);
								}
							}else {
								currPlayDateTime = sdformat.format(segEndDate);
								Log.i("TAG", "002 rec_end = true,"+sdformat.format(lastDate)+","+sdformat.format(segEndDate)+","+currPlayDateTime+",,"+sameVideoTimeCount);
								// the last segment ended before the asked end: save what came, as at the end time
								endDate.setTime(videoLonTime);
								// Staying in the loop in the header state makes the next pass read
								// no headers from the closed stream. It then hits the end-time
								// check, which saves the MP4.
								bTmp = false;
								state = FIND_NVR_FRAME_SIZE;
							}
							break;
						}
						// The read failed. It is retried up to six times, 500 ms apart, before a
						// reconnect. A reconnect whose request time equals that of the previous
						// reconnect counts as bad.
						Log.i("TAG", "C001, iRetryCount:"+iRetryCount);
						iRetryCount++;
						Thread.sleep(500);
						if(iRetryCount > 5) {
							state = RECONNECT;
							if(lastPlayDateTime.equals(currPlayDateTime)) {
								badNUM++;
							}
							lastPlayDateTime = currPlayDateTime;
							iRetryCount = 0;
						}
						if(badNUM > 3) {
							// no data at this time: move the request time forward by one second
							if(videoLenTmpA[mCH] > 0 && videoLongTimeA[mCH] > 0) {
								Date tmpDate = new Date();
								tmpDate.setTime(videoLongTimeA[mCH]*1000);
								currPlayDateTime = sdformat2.format(tmpDate);
							}
							// Example: a stored frame second of 10:00:05 sets the time to
							// 10:00:05, and adding one second gives 10:00:06. The resume data is
							// cleared so the next frames are taken as they come.
							currPlayDateTime = sdformat.format(Long.valueOf(sdformat.parse(currPlayDateTime.substring(0,10)+" "+currPlayDateTime.substring(11,19)).getTime()+1000));
							videoLenTmpA[mCH] = 0;
							videoLongTimeA[mCH] = 0;
							resume = false;
							Log.i("TAG", "無法抓取資料, 抓取資料的時間累加1秒!! "+currPlayDateTime);
							badNUM = 0;
						}
						break;

					// Reads header lines up to the blank line that ends them. X-Time is in seconds
					// and kept in milliseconds, and Content-Length (the text after its
					// 16-character prefix) gives the body size. A body is read only when both a
					// length and an X-PTS line were seen.
					case FIND_NVR_FRAME_SIZE:
						videoFrameLen = 0;
						checkPlayTimeStamp = false;
						do
						{
							reading = SocketRecvLine(is, temp1, temp1.length);
							if(reading > 0){
								String text1 = new String(temp1);	

								if(text1.indexOf("X-PTS:") >= 0){
									checkPlayTimeStamp = true;
								}
								if(text1.indexOf("X-Framerate: ") >=0){
									String videoFrameRate = text1.substring(0,reading);
									iVideoFrameRate = Integer.parseInt(videoFrameRate.split(":")[1].trim());
								}
								if(text1.indexOf("X-Time:") >= 0){
									String videoTime = text1.substring(0,reading);
									videoLonTime = Long.parseLong(videoTime.split(":")[1].trim())*1000;
									Date _date = new Date();
									_date.setTime(videoLonTime);
									videoTimeTemp = sdformat.format(_date);
									// sameVideoTimeCount counts consecutive frames with the same
									// second; it is only logged.
									if(lastVideoTime == videoLonTime) {
										sameVideoTimeCount++;
									}else {
										Log.i("TAG", "videoTime_2:"+sameVideoTimeCount + ","+sdformat.format(_date));
										sameVideoTimeCount = 1;
									}
									lastVideoTime = videoLonTime;
								}
								i = text1.indexOf("Content-Length: ");
								if (i >= 0) 
								{
									i += 16;
									String v = text1.substring(i, reading);
									videoFrameLen = Integer.parseInt(v.trim());
								}
							}else{
								break;
							}
						}while (true);
						// The first header at or past the end time finishes the whole download:
						// the files are closed, the MP4 is built and m_running is cleared.
						if(videoLonTime >= endDate.getTime()) {
							// Messages 4 and 7 are sent only for a single channel or, in dual
							// mode, for channel index 0, the last one downloaded.
							if(isDual == true && mCH != 0) {
							}else {
								if(h264FileName != null) {
									if(h264FileName.equals("")) {
									}else {
										Message message = new Message();
										message.what = 4;
										handler.sendMessage(message);
									}
								}
							}
												
							Log.i("TAG", "Save MP4 CH"+mCH);
							if(h264FileName == null || h264FileName.equals("")) {
								Log.i("TAG", "Save MP4 h264FileName no data:"+h264FileName);
								Message message = new Message();
								message.what = 5;
								handler.sendMessage(message);
							}else {
								Log.i("TAG", "Save MP4 h264FileName have data:"+h264FileName);
								if (fos != null) {
									fos.flush();
									fos.close();
									fos = null;
								}
								if (fos_Audio != null) {
									fos_Audio.flush();
									fos_Audio.close();
									fos_Audio = null;
								}
								if(aacd != null){
									aacd.nativeAACClose();
									aacd = null;
								}
								saveToMP4(true, audioSamplerate);
							}
							if(isDual == true && mCH != 0) {
							}else {								
								if(h264FileName != null) {
									if(h264FileName.equals("")) {
									}else {
										Message message1 = new Message();
										message1.what = 7;
										// arg1 is 1 when saveToMP4 reported a failure and 0
										// otherwise.
										message1.arg1 = isSaveFailed ? 1 : 0;
										handler.sendMessage(message1);
									}
								}
							}
							m_running = false;
							isDownloadFinish  = true;

						}
							
						if(videoFrameLen > 0 && checkPlayTimeStamp){
							state = FIND_NVR_FRAME;
						}else{
							state = FIND_NVR_BOUNDARY;
						}										

						break;

					// reading is 0 or positive here, left by the header step, so the read loop
					// starts. It reads until exactly videoFrameLen bytes are in recdata or the
					// stream ends.
					case FIND_NVR_FRAME:
						boolean isCheckPlay = false;
						if (videoFrameLen > READ_LINE_LEN)
						{							
							recdata = new byte[videoFrameLen];
							READ_LINE_LEN = videoFrameLen;
						}
							
						l = videoFrameLen;
						j=0;
						s1 = 0;
						if ((l > 0))
						{
							do
							{
				
								if (reading < 0)
									break;
								reading = is.read(recdata,j,l);
								l -= reading;
								j += reading;
								if (l <= 0)
									break;	
							}while (true);
										
							for (s1 = 0; s1 < 5; s1++) {
								recSeg[s1] = recdata[s1];
							}
							// A short body means the stream ended, so reconnect.
							if(reading < 0){
								Log.i("TAG", "F003");
								state = RECONNECT;
								continue;
							}
							// In normal mode, a matching frame is written when it is complete and
							// its second is not earlier than currPlayDateTime. This skips the
							// overlap caused by starting a request a second early.
							if(!resume) {
								if (Arrays.equals(recdata_I1, recSeg) 
										|| Arrays.equals(recdata_I3, recSeg) 
										|| Arrays.equals(recdata_I2, recSeg)
										|| Arrays.equals(recdata_I4, recSeg)){
									isCheckPlay = true;
								}	
								if(isCheckPlay) {
									if(j > 0 && j == videoFrameLen) {
										if (Arrays.equals(recdata_I1, recSeg) || Arrays.equals(recdata_I2, recSeg)){
											haveIFrame = true;
										}
										 
										Date tmpDate = sdformat.parse(videoTimeTemp.substring(0,10)+ " " + videoTimeTemp.substring(11,19));
										Date tmpDate2 = sdformat.parse(currPlayDateTime.substring(0,10) + " " + currPlayDateTime.substring(11,19));
										if(!videoTimeTemp.equals("") && tmpDate.getTime() >= tmpDate2.getTime()){
											// A later second shows data is advancing, so the
											// bad-reconnect counter is reset.
											if(tmpDate.getTime() > tmpDate2.getTime()){		
												badNUM = 0;																	
											}
											currPlayDateTime = videoTimeTemp;
																					
											// Example: a range of 10:00:00 to 10:10:00 gives
											// lTotalDiff 600000 ms. A frame at 10:05:00 gives d2 =
											// 300000, which yields 50 in single mode, 25 for
											// channel index 1 in dual mode and 75 for channel
											// index 0.
											double d2 = sdformat.parse(currPlayDateTime).getTime()-startDate.getTime();
											dTmpA1 = 0;
											if(isDual) {
												if(mCH == 0) {
													dTmpA1 = 50+Math.round(d2/lTotalDiff*50);
												}else{
													dTmpA1 = Math.round(d2/lTotalDiff*50);
												}
											}else {
												dTmpA1 = Math.round(d2/lTotalDiff*100);
											}

											// Only the increase is sent, as a string in obj, so
											// the receiver adds it up; going from 50 to 53 sends
											// '3'.
											if(iProgress < dTmpA1) {
												Message message = new Message();
												message.what = 3;
												message.obj = String.valueOf(dTmpA1 - iProgress);
												handler.sendMessage(message);
												iProgress = dTmpA1;
											}
											if(haveIFrame) {
												wirteToH264File(recdata, j);
											}
											// The head of this frame is kept for resume matching.
											byte[] tempbyte = tempbytev[mCH];
											int len = j;
											if (len > 2048)
											{
												len = 2048;
											}
											System.arraycopy(recdata, 0, tempbyte, 0, len);
											videoLenTmpA[mCH] = videoFrameLen;
											videoLongTimeA[mCH] = videoLonTime/1000;
										}
										isFrameSaved = true;
									}else {
										Log.i("TAG", "Frame ...");
									}
								}
							}else {
								// In resume mode, frames are skipped until one arrives with the
								// saved length and second whose first 2048 bytes or fewer equal
								// the stored head. Saving resumes with the frame after it. A frame
								// from a later second than the saved one throws, which closes the
								// socket and starts another reconnect from the same point.
								if((videoLonTime/1000) > videoLongTimeA[mCH]) {
									Log.i("TAG", "videoTime > videoLongTime[mCH]");
									throw new Exception();
								}
								if (videoFrameLen == videoLenTmpA[mCH] && videoLongTimeA[mCH] == videoLonTime/1000)
								{
									byte[] tmpdata1 = null;
									byte[] tmpdata2 = null;
									if (videoFrameLen > 2048)
									{	
										tmpdata1 = new byte[2048];
										tmpdata2 = new byte[2048];
										System.arraycopy(recdata, 0, tmpdata1, 0, 2048);
										System.arraycopy(tempbytev[mCH], 0, tmpdata2, 0, 2048);
									}
									else
									{
										tmpdata1 = new byte[videoFrameLen];
										tmpdata2 = new byte[videoFrameLen];
										System.arraycopy(recdata, 0, tmpdata1, 0, videoFrameLen);
										System.arraycopy(tempbytev[mCH], 0, tmpdata2, 0, videoFrameLen);
									}	
									
									if(Arrays.equals(tmpdata1,tmpdata2)){
										resume = false;
										Log.i("TAG", "找到續傳點!");
									}
								}
							}
							
						}
						state = FIND_NVR_BOUNDARY;
						break;

					// Parses audio part headers: SampleRate, Content-Length and X-Codec, where AAC
					// maps to 8 and U-LAW to 3. The codec value is kept for the rest of this
					// segment.
					case FIND_NVR_AUDIO_FRAME_SIZE:									
						audioFrameLen = 0;
						do
						{
							reading = SocketRecvLine(is, temp1, temp1.length);
							if(reading > 0){
								String text2 = new String(temp1);	
								String text1 = text2.substring(0,reading);
								
								if (text1.indexOf("SampleRate: ") >= 0)
								{
									i = text1.indexOf("SampleRate: ");
									if (i >= 0)
									{
										i += 12;
										String v = text1.substring(i);
										audioSamplerate = Integer.parseInt(v.trim());
									}
								}
								

								i = text1.indexOf("Content-Length: ");
								if (i >= 0) 
								{
									i += 16;
									String v = text1.substring(i, reading);
									audioFrameLen = Integer.parseInt(v.trim());
								}
								i = text1.indexOf("X-Codec: ");
								if (i >= 0) 
								{
									i += 9;
									String codecTtring = text1.substring(i, reading).trim();
									if(codecTtring.equalsIgnoreCase("AAC")) {
										audioCodec = 8;
									}else if (codecTtring.equalsIgnoreCase("U-LAW")) {
										audioCodec = 3;
									}

								}
							}else{
								break;
							}
						}while (true);							
						if (audioFrameLen > 0)
						{
							state = FIND_NVR_AUDIO_FRAME;
						}else{
							state = FIND_NVR_BOUNDARY;
						}
						break;

					case FIND_NVR_AUDIO_FRAME:
						// Reads exactly audioFrameLen bytes, or stops if the stream ends.
						l = audioFrameLen;								
						j = 0;
						reading = 0;
						
						byte[] recAudioFrame = new byte[audioFrameLen];
						do
						{
							if (l <= 0 || reading < 0)
							{									
								break;
							}
							reading = is.read(recAudioFrame,j,l);
							l -= reading;
							j += reading;
									
						}while (true);
							
						if(reading < 0){
							Log.i("TAG", "F0031");
							state = RECONNECT;
							continue;
						}
						
						// The .audio file is created at the first audio frame, so a stream without
						// audio leaves none.
						if(fos_Audio == null) {
							createAudioFile();
						}
						// AAC frames are decoded to PCM. The decoder is set up from the first
						// frame and, if that fails, set up again from the next one; frames
						// arriving while there is no decoder are dropped.
						if(audioCodec == 8) {
							//AAC type
							if(aacd == null) {
								aacd = new nativefaadAudio();
								int init_res = aacd.nativeAACInit(recAudioFrame, audioFrameLen);
								if(init_res < 0) {
									aacd.nativeAACClose();
									aacd = null;
								}
							}
							
							if(aacd != null) {
								byte[] paAudioData = aacd.nativeAACDecode(recAudioFrame,audioFrameLen);
								if (paAudioData!=null && paAudioData.length>0){										
									wirteToAudioFile(paAudioData,paAudioData.length);
								}
							}
						}else{
							
							//U-LAW
							if(_G711UCodec==null) _G711UCodec = new G711UCodec();
							// Any codec other than AAC, including a stream with no X-Codec line,
							// is decoded as μ-law. pcmdata holds one 16-bit sample per input byte,
							// written little-endian, so a 160-byte frame adds 320 bytes.
							pcmdata = new short[audioFrameLen];
							_G711UCodec.decode(pcmdata, recAudioFrame, audioFrameLen, 0);	
							ByteBuffer byteBuffer = ByteBuffer.allocate(pcmdata.length * 2);
							byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
							ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
							shortBuffer.put(pcmdata);
							byte[] paAudioData = byteBuffer.array();
							wirteToAudioFile(paAudioData,paAudioData.length);
			
						}
						state = FIND_NVR_BOUNDARY;
								
						break;
					// RECONNECT lands here. Closing the socket makes the next pass reconnect,
					// after a 500 ms wait.
					default:
						CloseConn1();
						Thread.sleep(500);										
						break;
				}

				}catch(Exception ex) {
					// Any exception in a pass, whether from parsing, I/O or a resume mismatch,
					// closes the connection and waits 1 s. The loop then reconnects while
					// m_running holds.
					ex.printStackTrace();
					Log.e("TAG", String.valueOf(ex.getMessage()));
					CloseConn1();
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		
			CloseConn1();
			

	}
	

  
	/**
	 * Little-endian over the array with b[0] lowest, e.g. {0x34,0x12} gives 0x1234. Only the first
	 * four bytes affect the result.
	 */
	public int byteToInt(byte[] b) {
		int result = 0;
		for (int i = (b.length - 1); i >= 0; i--) {
			result = result << 8 | (b[i]& 0xFF );
		}
		
		return result;
	}
  
    /**
     * Unsigned value of a byte, 0 to 255, e.g. (byte)0xFF gives 255.
     */
    public int byteToInt(byte b) {
        return (0 | b & 0xff);
    }
    
    /**
     * Closes and clears the stream and socket fields. It is called from both threads, and a null
     * socket is what makes the download loop open a new connection.
     */
    private void CloseConn1(){
		try{
			if (is != null){
				is.close();
				is = null;
			}
			if (os != null){
				os.close();
				os = null;
			}
			if (clientSocket != null){
				clientSocket.close();
				clientSocket = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}


	}
    
    @SuppressWarnings("deprecation")
	public String getMacAddress(Context context) { 
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String macAddress = "";
        String[] tmpStr = info.getMacAddress().split(":");  
        for(String str : tmpStr){
        	macAddress = macAddress + str;
        }
        
        Log.i("macAddress!!", macAddress);    
        return macAddress;
    }
    
    /**
     * Writes two lowercase hex digits per byte, zero-padded: {0x0A,(byte)0xFF} gives '0aff'. Null
     * or empty input gives null.
     */
    public  static String bytesToHexString(byte[] bytes) {
        String result = "";
        if ((bytes != null) && (bytes.length > 0)) {
            StringBuilder hexString = new StringBuilder("");
            String value = "";
            for (int i = 0; i < bytes.length; ++i) {
                value = Integer.toHexString((bytes[i] & 255));
                if (value.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(value);
            }
            result = hexString.toString();
        } else {
            result = null;
        }
        return result;
    }
    
    /**
     * Reverses bytesToHexString and ignores case: '0aff' gives {0x0A,(byte)0xFF}. An odd final
     * character is ignored, and null or empty input gives null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if ((hexString == null) || (hexString.equals(""))) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; ++i) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[(pos + 1)]));
        }
        return d;
    }

    /**
     * Returns the position in the uppercase digit string, 0 to 15, or -1 for any other character.
     */
    private static byte charToByte(char c) {
        byte result = (byte) "0123456789ABCDEF".indexOf(c);
        return result;
    }
    
    /**
     * Builds the playback GET request: id is the segment ID and speed is 1, and stime joins
     * characters 0-9 and 11-18 of startTime with '+'. The request ends with a blank line and is
     * padded with zero bytes to at least 500 bytes, all of which are sent.
     */
    private byte[] InitRequest_NVRTI(int iChanel, String ip, String auth, 
    		String startTime,String iTimer){
    	String crlf = "\r\n";
    	String command = "GET /playback.m4v?id="+iTimer+"&channel="+iChanel+"&speed=1&stime=";
    	command += (startTime.substring(0,10)+"+"+startTime.substring(11,19));
    	command += " HTTP/1.1"+crlf;
    	command += "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*"+crlf;
    	command += "User-Agent: PROTECH for Android"+crlf;
    	command += "Authorization: Basic "+auth+crlf;
    	command += "Host: "+ip+crlf;
    	command += "Connection: Keep-Alive"+crlf+crlf;
    	
    	// Credentials are masked before logging.
    	Log.i("TAG","request:"+command.replace(auth, "***"));
    	byte[] datas = new byte[Math.max(500, command.getBytes().length)];
    	for(int i = 0 ; i<datas.length;i++) {
    		datas[i] = 0x00;
    	}
		System.arraycopy(command.getBytes(), 0, datas, 0, command.getBytes().length);


		return datas;

	}
       
    /**
     * Reads one byte at a time until LF and returns the line length without CR or LF. A return of
     * 0 means a blank line and -1 means a closed stream or read error. A CR is not kept because i
     * stays put and the next byte overwrites it. The buffer is cleared first, so the text is
     * followed by zero bytes, and a line that fills the buffer returns datalen.
     */
    private int SocketRecvLine(InputStream is, byte[] data, int datalen){
    	
        int cnt = 0;
        int i =0;
		for(i = 0;i<datalen;i++) {
			data[i] = 0x00;
		}
		i = 0;    	
		boolean passing1 = true;

		while( passing1)
		{
			if (i >= datalen)
			{
				break;
			}

			try{
				int reading = is.read(data,i,1);
				if (reading <= 0)
				{
					cnt = -1; 
					break;
				} 

				if(data[i]==0x0a ){ 
					data[i] = 0x00;
					cnt = i;
					break;
				}
				if(data[i]==0x0d) {
					continue;
				}

				i+=1;
				cnt = i;
			}catch(Exception ex) {
				ex.printStackTrace();
				Log.e("TAG","SocketRecvLine:"+ex.getMessage());
				cnt=-1;
				break;
			}
			
		}	
    	    	
    	return cnt;
    }
    
    /**
     * Builds a fixed 32-byte query: the 'STOR' tag at offset 0, then the path bytes, then four
     * bytes from Util.toByteArray2 of the segment query code, with the rest zero. The path can be
     * at most 24 bytes, or the last copy throws.
     */
    private byte[] PB_GET_SEGMENTS(String Path){
    	int i = 0;

		byte[] tmp = new byte[32];
		int BIG_BUF_LEN = 32;

		for(i = 0 ; i<BIG_BUF_LEN;i++) {
			tmp[i] = 0x00;
		}
		

		int j = 0;


		System.arraycopy(STORAGE_QUERY_PACKET_TAG.getBytes(), 0, tmp, j, STORAGE_QUERY_PACKET_TAG.getBytes().length);
		j += STORAGE_QUERY_PACKET_TAG.getBytes().length;
		System.arraycopy(Path.getBytes(), 0, tmp, j, Path.getBytes().length);
		j += Path.getBytes().length;				
		System.arraycopy(Util.toByteArray2(QUERY_PB_GET_SEGMENTS), 0, tmp, j, 4);

		return tmp;
	}
    
    /**
     * Opens '<lead>_ch<mCH+1>_D.h264' in the app's videos folder on external storage, truncating
     * any earlier file of that name, and records the name for saveToMP4. If opening fails, fos
     * stays null and video writes are skipped.
     */
    private void createH264File() {
		String m_sDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/街ほたる/videos";
		File file = new File(m_sDirPath);
		if (!file.exists())
		{
			file.mkdirs();
		}
		try {			
			if (fos != null) {
				fos.close();
				fos = null;
			}
		} catch (Exception e2) {
		}
		String fileName = saveFileNameLead + "_ch" + (String.valueOf(mCH+1))+"_D";
		file = new File(file, fileName + ".h264");
		if (fos == null){
			h264FileName = fileName;
			Log.i("TAG", "Create H264 File:"+h264FileName+".h264");
			try {		
				if (fos != null) {
					fos.close();
					fos = null;
				}
				fos = new FileOutputStream(file);								
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}
    
	/**
	 * Flushes after every frame so received data is already on disk if the run stops. Errors are
	 * logged and that frame is dropped.
	 */
	private void wirteToH264File(byte[] bytes, int length) {
		try {
			if(fos!=null) {
				fos.write(bytes, 0, length);
				fos.flush();
			}	
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG","wirteToH264File:"+e.getMessage());
		}
	}
    
	/**
	 * Same as createH264File but for '<lead>_ch<mCH+1>_Audio.audio', which holds raw PCM.
	 */
	private void createAudioFile() {
		String m_sDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/街ほたる/videos";
		File file = new File(m_sDirPath);
		if (!file.exists())
		{
			file.mkdirs();
		}
		try {			
			if (fos_Audio != null) {
				fos_Audio.close();
				fos_Audio = null;
			}
		} catch (Exception e2) {
		}
		String fileName = saveFileNameLead + "_ch" + (String.valueOf(mCH+1))+"_Audio";
		file = new File(file, fileName + ".audio");
		if (fos_Audio == null) {
			audioFileName = fileName;
			Log.i("TAG", "Create Audio File:"+audioFileName+".audio");
			try {		
				if (fos_Audio != null) {
					fos_Audio.close();
					fos_Audio = null;
				}

				fos_Audio = new FileOutputStream(file);								
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}
	private void wirteToAudioFile(byte[] bytes, int length) {
		try {
			if(fos_Audio!=null) {
				fos_Audio.write(bytes, 0, length);
				fos_Audio.flush();
			}	
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG","wirteToAudioFile:"+e.getMessage());
		}
	}
	
	/**
	 * Converts the raw PCM file to AAC with the native encoder at the given sample rate, wraps the
	 * .h264 file as a video track and adds the AAC track when one can be opened. It writes
	 * '<h264FileName>.mp4', and any failure sets isSaveFailed.
	 */
	private void saveToMP4(boolean bHaveAudio, int samplerate) {
		int audioModeSecond = 1;
		int bitRate = 16;
		int Hz = samplerate;
		long dTmpA1 = 0;

		String faacLibPath = m_downActivity.getApplicationInfo().nativeLibraryDir + "/libfaac.so";
		String m_sDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/街ほたる/videos";
		File h264File = new File(m_sDirPath + "/" + h264FileName + ".h264");
		File audioFile = new File(m_sDirPath + "/" + audioFileName + ".audio");
		File audioFile2 = null;
		Log.i("TAG", "saveToMP4 001:"+bHaveAudio+","+samplerate);
		Log.i("TAG", "saveToMP4 002:"+h264FileName);
		Log.i("TAG", "saveToMP4 003:"+audioFileName);
		Log.i("TAG", "saveToMP4 004:"+m_sDirPath);
		try {
			if (fos != null) {
				fos.flush();
				fos.close();
				fos = null;
			}
			if (fos_Audio != null) {
				fos_Audio.flush();
				fos_Audio.close();
				fos_Audio = null;
			}

			if (bHaveAudio)
			{
				// The AAC file is used only if the conversion produced a non-empty file; otherwise
				// audioFile2 stays null.
				if (audioFile.exists() && audioFile.length() > 0)
				{
					
					nativefaacAudio _faacAudio = new nativefaacAudio();
					Log.i("TAG", "mp4file_path:"+m_sDirPath);
					Log.i("TAG", "audioFileName:"+audioFileName + ".audio");

					String srcFileName = m_sDirPath + "/" + audioFileName + ".audio";
					String destFileName = m_sDirPath + "/" + audioFileName + ".aac";
					_faacAudio.transPCMToAACByFile(Hz, audioModeSecond, bitRate, srcFileName, destFileName, faacLibPath, 0);
					Log.i("TAG", "mp4file A001");
					File aacFile = new File(m_sDirPath + "/" + audioFileName + ".aac");
					if (aacFile.exists()){
						Log.i("TAG", "AAC size:"+ aacFile.length());
						if (aacFile.length() > 0) { 
							audioFile2 = new File(m_sDirPath + "/" + audioFileName + ".aac");
						} else{
							Log.i("TAG", "saveToMP4 005~~");
						}
					} else{
						Log.i("TAG", "saveToMP4 006~~");
					} 
					
				}else {
					Log.i("TAG", "saveToMP4 007~~");
				}
			}else {
				// Without audio requested, the raw .audio file itself is handed to the AAC track.
				audioFile2 = new File(m_sDirPath + "/" + audioFileName + ".audio");
				Log.i("TAG", "saveToMP4 008~~");
			}

			if (h264File.exists())
			{
				FileDataSourceImpl FileDataSourceImpl2 = null;
				FileDataSourceImpl FileDataSourceImpl1 = null;
				AACTrackImpl AACTrackImpl = null;
				H264TrackImpl H264TrackImpl1 = null;
				
				FileDataSourceImpl1 = new FileDataSourceImpl(h264File);
				
				Log.i("TAG", "iVideoFrameRate:"+iVideoFrameRate);
				// Example: 25 fps gives a timescale of 25000 with 1000 ticks per frame, so each
				// frame lasts 40 ms.
				if(iVideoFrameRate > 30 )  iVideoFrameRate = 25;
				if (iVideoFrameRate < 5 ) iVideoFrameRate = 15;
				dTmpA1 = (long) (1000*iVideoFrameRate*1.0f);
				Log.i("TAG", "dTmpA1:"+dTmpA1);
				H264TrackImpl1 = new H264TrackImpl(FileDataSourceImpl1, "eng", dTmpA1, 1000);
				

				boolean bTmp2 = true;
				// The audio track is tried only when the raw .audio file exists. If the track
				// cannot be opened, bTmp2 is false and the movie has video only.
				if (audioFile.exists())
				{
					FileDataSourceImpl2 = null;
					try
					{
						FileDataSourceImpl2 = new FileDataSourceImpl(audioFile2);
						AACTrackImpl = new AACTrackImpl(FileDataSourceImpl2);
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
						bTmp2 = false;
						AACTrackImpl = null;
					}
				}
				else {
					FileDataSourceImpl2 = null;
					AACTrackImpl = null;
				}
				FileOutputStream out = null;
				try {
					Log.i("TAG", "h264FileName:"+m_sDirPath + "/" + h264FileName + ".h264,audio:"+audioFileName + ".audio");
					Movie movie = new Movie();
					movie.addTrack(H264TrackImpl1);
					if (AACTrackImpl == null) {
						Log.i("TAG", " No AAC to Track");
					}else {
						if (bTmp2 == false) {
							Log.i("TAG", " Add AAC to Track 002");
						}else {
							try {					
								movie.addTrack(AACTrackImpl);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							
							Log.i("TAG", " Add AAC to Track 001");
						}
					}
					
					Container mp4 = new DefaultMp4Builder().build(movie);
					Log.i("TAG", "mp4FileName:"+m_sDirPath + "/" + h264FileName + ".mp4");
					// The MP4 is written beside the source files under the same base name.
					out = new FileOutputStream(new File(m_sDirPath + "/" + h264FileName + ".mp4"));
					mp4.writeContainer(out.getChannel());
					out.close();
					FileDataSourceImpl1.close();
					if (FileDataSourceImpl2 != null) FileDataSourceImpl2.close();
					h264File.delete();
					audioFile.delete();
					if (audioFile2 != null) audioFile2.delete();
					Log.i("TAG", "saveToMP4 Success!!");
					

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("TAG","saveToMP4:"+e.getMessage());
					// isSaveFailed reaches the handler as arg1 of message 7.
					isSaveFailed = true;
					try{
						if (out != null) out.close();
						FileDataSourceImpl1.close();
						if (FileDataSourceImpl2 != null) FileDataSourceImpl2.close();
						Thread.sleep(500);
					}catch (Exception e1) {
					}

				}
			}else {											
				Log.i("TAG", "saveToMP4 filename:"+h264FileName+".264 Not Found!!");
				isSaveFailed = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			isSaveFailed = true;
			Log.e("TAG","saveToMP4:"+e.getMessage());
			
			try {
				Thread.sleep(500);
			} catch (Exception e2) {
			}
		} finally {
			// The .h264, .audio and .aac intermediates are deleted whether or not the build
			// worked.
			h264File.delete();
			audioFile.delete();
			if(audioFile2 != null) audioFile2.delete();
		}

	}
}
