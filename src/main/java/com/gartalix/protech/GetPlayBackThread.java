/*
 * Streams recorded playback from a network video recorder over one HTTP-style TCP connection on a
 * background thread, and plays it. runPlayBack opens the socket, sends a GET request with Basic
 * authorization, then runs a state machine that reads a status line, part boundaries, header
 * blocks and bodies. Video bodies go to the shared MediaDecoder and, while recording, to a raw
 * H.264 file, while audio bodies are decoded from AAC or G.711 u-law into an AudioTrack. Progress
 * is reported to the UI through numbered Handler messages, and other threads steer the loop
 * through setRunning, setPause, setReplay and the recording methods. startRecordingToFile must
 * come before stopRecordingToFile, which packs the raw file into an MP4.
 */
package com.gartalix.protech;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.gartalix.protech.util.Util;
import com.coremedia.iso.boxes.Container;
import com.fuho.audio.G711UCodec;
import com.fuho.audio.jni.nativefaadAudio;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class GetPlayBackThread extends Thread {

	private String mPasswd;
	private String mUserName;

	/**
	 * UTC forms of the local times, made by Util.dateToUTCDate; currPlayDateTime_UTC follows the
	 * last frame's X-Time and is the start time sent on every reconnect, so a new connection
	 * resumes near where the old one stopped.
	 */
	private String playBack_StartTime_UTC = "";
	private String playBack_EndTime_UTC = "";
	private String currPlayDateTime_UTC = "";

	private boolean m_running = false;
	private PlayBackVideoActivity m_PBActivity = null;
	/**
	 * Parser states for runPlayBack. FIND_00dcH264_01dcH264 is only the value before the first
	 * connection, and it is replaced by FIND_NVR_BOUNDARY_STR when a socket opens. RECONNECT has
	 * no case of its own and falls to the default branch, which closes the connection.
	 */
	private final int FIND_00dcH264_01dcH264 = 2;
	private final int RECONNECT = 100;
	private final int FIND_NVR_BOUNDARY_STR = 401;
	private final int FIND_NVR_BOUNDARY = 402;
	private final int FIND_NVR_FRAME_SIZE = 403;
	private final int FIND_NVR_FRAME = 404;
	private final int FIND_NVR_AUDIO_FRAME_SIZE = 405;
	private final int FIND_NVR_AUDIO_FRAME = 406;
	private int state = FIND_00dcH264_01dcH264;
	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;
	private boolean initAV = false;
	/**
	 * While recording, frames are written only once an IDR slice has been seen, so the file starts
	 * on a decodable frame.
	 */
	private boolean haveIFrame = false;

	private String orgPlayBack_StartTime = "";
	private String playBack_StartTime = "";
	private String playBack_EndTime = "";
	private String currPlayDateTime = "";
	private String playBack_Channel = "";
	private String playBack_IPAddress = "";
	private String Stream_Port = "";
	private String Account = "";
	private String Password = "";
	private String currPlayBackFileName = "";
	private Handler handler = null;
	private boolean isEND = false;
	private final int resolutionLimitL1 = 300;
	private final int resolutionLimitL2 = 480;
	private final int resolutionLimitL3 = 550;
	private final int resolutionLimitL4 = 800;
	/**
	 * Picks the output size in MyBitmap; it is never reassigned in this class, so level 1 applies.
	 */
	private int resolutionLevel = 1;
	private Date d1 = null;
	private Date d2 = null;
	private long PFrameCount = 0;
	private int PFrame_Gap = 10;
	/**
	 * Stays false until an SPS gives the video size. Until then no frame is decoded, X-Framerate
	 * headers are read, and X-Time does not move currPlayDateTime.
	 */
	private boolean bSetWH = false;
	private int outputWidth;
	private int outputHeight;
	/**
	 * Read from X-Framerate headers and later used as the frame rate of the MP4 track in
	 * saveToMP4.
	 */
	private int framerate = 30;

	private final String STORAGE_QUERY_PACKET_TAG = "STOR";
	private final String STORAGE_QUERY_PACKET_VERSION = "V100";
	private final int QUERY_PB_GET_SEGMENTS = 3;


	private MediaDecoder mDecoder = null;
	/**
	 * Set by setPause and cleared by setReplay; while it is true the loop only sleeps and reads
	 * nothing, but the socket stays open.
	 */
	boolean isPause = false;
	boolean checkIFrame = true;
	boolean canDecode = false;
	int wh[] = null;

	private boolean isRecording = false;
	private java.io.FileOutputStream fos = null;

	private String h264FileName = "";
	private String recID = "0";
	/**
	 * End-of-range stopping (message 5) happens only when this is true; isSTimetoETime decides it
	 * once in the constructor.
	 */
	private boolean isSTimeToETime = false;
	/**
	 * Sent unchanged as the channel in the request; file names show it plus one.
	 */
	private int mCH = 0;

	/**
	 * Integer.valueOf(channel) throws NumberFormatException for a non-numeric channel. The three
	 * times are kept both as given and as UTC strings, and playback starts at startTime.
	 */
	public GetPlayBackThread(PlayBackVideoActivity pbActivity, String IPAddr,

							 String streamPort, String username, String password, String channel,
							 String startTime, String endTime, Handler h, String orgPlayBack_StartTime,
							 MediaDecoder decoder, String recID

	) {
		this.m_PBActivity = pbActivity;

		mCH = Integer.valueOf(channel);

		playBack_StartTime = startTime;
		currPlayDateTime = startTime;
		playBack_EndTime = endTime;
		playBack_StartTime_UTC = Util.dateToUTCDate(playBack_StartTime);
		currPlayDateTime_UTC = Util.dateToUTCDate(currPlayDateTime);
		playBack_EndTime_UTC = Util.dateToUTCDate(playBack_EndTime);

		Log.i("TAG", "currPlayDateTime :" + currPlayDateTime);
		Log.i("TAG", "playBack_EndTime :" + playBack_EndTime);

		this.orgPlayBack_StartTime = orgPlayBack_StartTime;

		playBack_IPAddress = IPAddr;
		Stream_Port = streamPort;

		this.recID = recID;
		isSTimeToETime = isSTimetoETime(currPlayDateTime_UTC,
				playBack_EndTime_UTC);

		Account = username;
		Password = password;
		handler = h;

		mDecoder = decoder;

	}

	/**
	 * Setting false ends the loop after its current pass, after which runPlayBack closes the
	 * socket and releases audio.
	 */
	public void setRunning(boolean running) {
		m_running = running;
	}

	public void setMediaDecoder(MediaDecoder decoder) {
		mDecoder = decoder;
	}

	public void setPause() {
		isPause = true;
	}

	/**
	 * Resumes reading and sends the same what=1 "1" status that runPlayBack sends at startup.
	 */
	public void setReplay() {
		isPause = false;
		Message msg = new Message();
		msg.what = 1;
		msg.obj = "1";
		handler.sendMessage(msg);

	}

	/**
	 * Builds an int from the first four bytes, lowest byte first; {0x01,0x02,0x00,0x00} gives
	 * 0x0201 = 513. Fewer than four bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static int toInt2(byte[] input) {
		int res = 0;
		for (int i = 3; i >= 0; i--) // INT_LEN=4 for int
		{
			res <<= 8;
			res |= (input[i] & 0xff);
		}
		return res;
	}

	@Override
	public void run() {
		runPlayBack();
	}

	/**
	 * Runs until m_running is false. Any exception closes the socket, and the next pass
	 * reconnects.
	 */
	private void runPlayBack() {
		String TAG = "TAG";
		// Video body buffer; it only grows, to the largest Content-Length seen so far.
		byte[] bBuf = new byte[1];
		int bBuf_size = 1;

		int iRead = -1;
		// Line buffer for SocketRecvLine; only the first iRead bytes belong to the line just read.
		byte[] TT = new byte[1024];
		boolean isConnected = false;
		int sample_rate = 8000;
		// Time of the first "200 OK", used to send message 7 when no frame has been shown within
		// 10 seconds.
		long iStart = 0;
		// timestamp of the last video frame header (X-Time), in milliseconds
		long frameTime = 0;

		AudioTrack audio_track = null;

		nativefaadAudio pFAAD = null;
		G711UCodec mG711UCodec = null;

		int content_length = 0;
		int audioformat = 0; // 3 : G.711 U Law , 8 : AAC LC

		// Five-byte prefixes (four-byte start code plus one header byte); a video body is used
		// only if it starts with one of these three.
		byte[] sps = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x01, (byte) 0x67}; // 67
		byte[] pps = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x01, (byte) 0x61}; // 61
		byte[] IF = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x01, (byte) 0x41}; // 41

		byte[] buff = new byte[5];

		SimpleDateFormat mDateFormat = new SimpleDateFormat();
		mDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

		m_running = true;
		int mInterval = Math.round(1000 / framerate);
		// what=1 with "1" is sent before connecting, and what=1 with "2" after the server answers
		// "200 OK".
		Message msg = new Message();

		msg.what = 1;
		msg.obj = "1";
		handler.sendMessage(msg);


		while (m_running) {
			try {

				if (isPause) {
					Thread.sleep(300);
					if (m_running)
						continue;
				}

				if (!m_running)
					break;
				if (clientSocket == null) {

					// With no usable address it asks Util.getDefaultGateway for one and retries
					// after 100 ms, without opening a socket.
					if (playBack_IPAddress == null
							|| (playBack_IPAddress.equals(""))
							|| (playBack_IPAddress.equals("0.0.0.0"))) {
						playBack_IPAddress = Util
								.getDefaultGateway(m_PBActivity);
						Thread.sleep(100);
						continue;
					} else {

						// Reset before connecting, so every new connection starts by reading the
						// status line.
						state = FIND_NVR_BOUNDARY_STR;
						clientSocket = new Socket();
						clientSocket.setReceiveBufferSize(200 * 1024);
						// A 5-second connect timeout; a failure throws into the catch below, which
						// waits 1 s before the next attempt.
						clientSocket.connect(new InetSocketAddress(
								playBack_IPAddress, Integer
								.valueOf(Stream_Port)), 5000);
						is = clientSocket.getInputStream();
						os = clientSocket.getOutputStream();

						// Basic authorization: "user:password" in Base64 with no line breaks.
						String authString = Account + ":" + Password;
						byte[] bit64Buf = Base64.encode(
								authString.getBytes(), Base64.NO_WRAP);
						String usernamePassword = new String(bit64Buf);
						byte[] bb = InitRequest_NVRTI(mCH,
								playBack_IPAddress, usernamePassword,
								currPlayDateTime_UTC, playBack_EndTime_UTC, recID);
						os.write(bb);
						os.flush();
					}
				}

				// Once the server has answered but no frame has been decoded, message 7 is sent on
				// every pass after 10 s have gone by.
				if (!isConnected && iStart > 0) {
					Date d2 = new Date();
					long iPass = d2.getTime() - iStart;
					if (iPass > 10000) {
						msg = new Message();
						msg.what = 7;
						handler.sendMessage(msg);
					}
				}

				switch (state) {
					// Any line containing "200 OK" is accepted; any other non-empty line forces a
					// reconnect, and an empty line keeps waiting.
					case FIND_NVR_BOUNDARY_STR:
						iRead = SocketRecvLine(is, TT, TT.length);
						if (iRead > 0) {

							String boundary_str_N = new String(TT);

							int aaa = boundary_str_N.indexOf("200 OK");
							if (aaa >= 0) {
								state = FIND_NVR_BOUNDARY;
								msg = new Message();
								msg.what = 1;
								msg.obj = "2";
								handler.sendMessage(msg);
								if (iStart == 0) {
									Date d2 = new Date();
									iStart = d2.getTime();
								}
								break;
							} else {
								state = RECONNECT;
							}

						} else if (iRead >= 0) {
							break;
						} else {
							state = RECONNECT;
							break;
						}
						break;

					// Skips lines until one names video/h264 or audio, so the body of any part
					// that was not read is consumed here line by line.
					case FIND_NVR_BOUNDARY:

						iRead = SocketRecvLine(is, TT, TT.length);
						if (iRead > 0) {

							String boundary_str_N = new String(TT);
							if (boundary_str_N.indexOf("video/h264") >= 0) {
								state = FIND_NVR_FRAME_SIZE;
							} else if (boundary_str_N.indexOf("audio") >= 0) {
								state = FIND_NVR_AUDIO_FRAME_SIZE;
							}
						} else if (iRead < 0) {
							state = RECONNECT;
						}
						break;

					// Reads header lines until an empty line (0) or an error (-1); content_length
					// is reset so a header block without it yields no body read.
					case FIND_NVR_FRAME_SIZE:
						String sData;
						content_length = 0;
						boolean timeStamped = false;
						while (true) {
							iRead = SocketRecvLine(is, TT, TT.length);
							if (iRead <= 0)
								break;
							sData = new String(TT);

							if (!bSetWH) {
								if (sData.indexOf("X-Framerate: ") >= 0) {
									try {
										// "X-Framerate: 25" splits at ":" into " 25", which
										// becomes 25; a parse failure sets 30.
										framerate = Integer.parseInt(sData.substring(0, iRead).split(":")[1].trim());
									} catch (Exception ex) {
										framerate = 30;
									}
									mInterval = Math.round(1000 / framerate);
								}
							}
							int indx = -1;
							// A video body is read only when its header block had X-PTS.
							if (sData.indexOf("X-PTS:") >= 0) {
								timeStamped = true;
							}

							if (sData.indexOf("X-Time:") >= 0) {
								// X-Time is in seconds and becomes milliseconds, for example
								// "X-Time: 12" gives 12000.
								long tes = Long.parseLong(sData.substring(0, iRead).split(":")[1].trim());
								tes *= 1000;
								frameTime = tes;
								Date dts = new Date();
								dts.setTime(tes);

								if (bSetWH) {
									currPlayDateTime = mDateFormat.format(dts);
									currPlayDateTime_UTC = Util.dateToUTCDate(currPlayDateTime);
								}

							}
							indx = sData.indexOf("Content-Length: ");
							if (indx >= 0) {
								indx += "Content-Length: ".length();
								content_length = Integer.parseInt(sData
										.substring(indx, iRead).trim());
							}
						}
						// Takes characters 0-9 and 11-18 of playBack_EndTime joined by a space and
						// parses them in the device time zone. A shorter string throws, which
						// forces a reconnect. frameTime may still hold the previous header's
						// X-Time.
						Date tsd = mDateFormat.parse(playBack_EndTime.substring(0, 10) + " " + playBack_EndTime.substring(11, 19));
						if (frameTime > tsd.getTime()) {
							if (isSTimeToETime) {
								msg = new Message();
								msg.what = 5;
								handler.sendMessage(msg);
								m_running = false;
							}

						}

						// Without a length or X-PTS, any body is left for the boundary search to
						// skip.
						if (content_length > 0 && timeStamped) {
							state = FIND_NVR_FRAME;

						} else {
							state = FIND_NVR_BOUNDARY;
						}
						break;

					case FIND_NVR_FRAME:

						if (content_length > bBuf_size) {
							bBuf = new byte[content_length];
							bBuf_size = content_length;
						}
						// iRead carries over from the header loop; if that loop ended on -1, no
						// read happens and the check below reconnects.
						int bytesLeft = content_length;
						int index_b = 0;
						while (bytesLeft > 0 && iRead >= 0) {
							iRead = is.read(bBuf, index_b, bytesLeft);
							bytesLeft -= iRead;
							index_b += iRead;
						}

						for (int k = 0; k < 5; k++)
							buff[k] = bBuf[k];

						if (iRead < 0) {
							Log.i(TAG, "F003");
							state = RECONNECT;
							break;
						}

						// Bodies with any other prefix are dropped and parsing goes back to the
						// boundary search.
						if (Arrays.equals(sps, buff) || Arrays.equals(pps, buff)
								|| Arrays.equals(IF, buff)) {
							if (index_b > 0 && index_b == content_length) {
								// Order sent with message 2: current time, end time, start time.
								String[] video_info = new String[3];
								video_info[0] = currPlayDateTime;
								video_info[1] = playBack_EndTime;
								video_info[2] = playBack_StartTime;
								if (!bSetWH) {
									try {
										ByteBuffer bbF = ByteBuffer.wrap(bBuf);
										NALUnit nu0 = null;
										ByteBuffer _in0 = H264Utils.nextNALUnit(bbF);
										if (_in0 != null) {
											nu0 = NALUnit.read(_in0);
											// An SPS gives width (pic_width_in_mbs_minus1 + 1) *
											// 16 and height likewise; 79 and 44 give 1280 x 720.
											if (nu0.type.getValue() == 7) {
												SeqParameterSet sps0 = SeqParameterSet.read(_in0);
												outputWidth = (sps0.pic_width_in_mbs_minus1 + 1) << 4;
												outputHeight = (sps0.pic_height_in_map_units_minus1 + 1) << 4;
												if (outputWidth == 0 || outputHeight == 0) {
													state = RECONNECT;
													// continue restarts the outer loop, where the
													// RECONNECT state reaches the default branch and
													// closes the socket.
													continue;
												}
											}
										}
									} catch (Exception ex) {
										// an unreadable SPS leaves the video size unknown
									}
									// Sends message 6 with [width, height] once, then sleeps 1.7
									// s; the same frame is decoded next in this pass because
									// bSetWH is now true.
									if (outputWidth > 0 && outputHeight > 0) {
										wh = new int[2];
										wh[0] = outputWidth;
										wh[1] = outputHeight;
										msg = new Message();
										msg.what = 6;
										msg.obj = wh;

										handler.sendMessage(msg);
										bSetWH = true;
										Thread.sleep(1700);
									}
								}

								if (bSetWH && m_running) {
									msg = new Message();
									msg.what = 2;
									msg.obj = video_info;
									handler.sendMessage(msg);
									// isConnected is never reset on reconnect, so message 10 is
									// sent only once per thread. The finally block below sets it
									// even if decoding throws.
									if (!isConnected) {
										msg = new Message();
										msg.what = 10;
										handler.sendMessage(msg);
									}

									try {
										mDecoder.doDecode(bBuf, index_b);
										if (isRecording) {
											if (haveIFrame) {
												wirteToH264File(bBuf, index_b);
											} else {
												// Frames before the first IDR slice are not written,
												// so the file begins at an IDR.
												if (H264Utils.idrSlice(ByteBuffer.wrap(bBuf))) {
													wirteToH264File(bBuf, index_b);
													haveIFrame = true;
												}
											}
										}
										// This check uses >= where the header check above uses >,
										// so a frame exactly at the end time is still decoded
										// before playback stops.
										if (frameTime >= mDateFormat
												.parse(playBack_EndTime.substring(0, 10)
														+ " "
														+ playBack_EndTime.substring(11, 19))
												.getTime()) {
											if (isSTimeToETime) {
												msg = new Message();
												msg.what = 5;
												handler.sendMessage(msg);
												m_running = false;
											}
										}
									} finally {
										isConnected = true;
									}
								}

							} else {
								Log.i(TAG, "Frame ...");
							}
						}
						state = FIND_NVR_BOUNDARY;
						break;

					// Reads the audio headers up to the empty line. The offsets 12, 16 and 9 are
					// the label lengths, and an unknown X-Codec keeps the previous format.
					case FIND_NVR_AUDIO_FRAME_SIZE:
						content_length = 0;
						while (true) {
							iRead = SocketRecvLine(is, TT, TT.length);
							if (iRead <= 0)
								break;
							sData = (new String(TT)).substring(0, iRead);
							int indx = -1;
							if (sData.indexOf("SampleRate: ") >= 0) {
								indx = sData.indexOf("SampleRate: ");
								if (indx >= 0) {
									indx += 12;
									sample_rate = Integer.parseInt(sData
											.substring(indx).trim());
								}
							}

							indx = sData.indexOf("Content-Length: ");
							if (indx >= 0) {
								indx += 16;
								content_length = Integer.parseInt(sData
										.substring(indx, iRead).trim());
							}
							indx = sData.indexOf("X-Codec: ");
							if (indx >= 0) {
								indx += 9;
								String xCodec = sData.substring(indx, iRead)
										.trim();

								if (xCodec.equalsIgnoreCase("AAC")) {
									audioformat = 8;
								} else if (xCodec.equalsIgnoreCase("U-LAW")) {
									audioformat = 3;
								}

							}

						}

						if (content_length > 0) {
							state = FIND_NVR_AUDIO_FRAME;

						} else {
							state = FIND_NVR_BOUNDARY;

						}
						break;

					case FIND_NVR_AUDIO_FRAME:

						// A new buffer of exactly Content-Length bytes for each audio frame.
						byte[] audio_buffer = new byte[content_length];
						bytesLeft = content_length;
						iRead = 0;
						index_b = 0;

						while (bytesLeft > 0 && iRead >= 0) {
							iRead = is.read(audio_buffer, index_b, bytesLeft);
							bytesLeft -= iRead;
							index_b += iRead;
						}
						if (iRead < 0) {
							Log.i(TAG, "F0031");
							state = RECONNECT;
							break;
						}
						// The AudioTrack is built by whichever codec arrives first and is kept for
						// the thread's life.
						if (audioformat == 8 /* AAC LC */) {

							if (audio_track == null) {
								// The track rate is twice the header's rate, so 8000 gives a 16000
								// Hz stereo 16-bit track; its buffer is twice the minimum.
								int audio_track_size = sample_rate * 2;

								int minBufSize = AudioTrack.getMinBufferSize(
										audio_track_size,
										AudioFormat.CHANNEL_CONFIGURATION_STEREO,
										AudioFormat.ENCODING_PCM_16BIT);

								audio_track = new AudioTrack(
										AudioManager.STREAM_MUSIC,
										audio_track_size,
										AudioFormat.CHANNEL_CONFIGURATION_STEREO,
										AudioFormat.ENCODING_PCM_16BIT,
										minBufSize * 2,
										AudioTrack.MODE_STREAM);

								audio_track.setStereoVolume(3.0f, 3.0f); // 設定音量大小
								audio_track.play(); // 開始播放
								Log.i(TAG, "004 audio_track_size:"
										+ minBufSize);

							}

							if (pFAAD == null) {
								pFAAD = new nativefaadAudio();
								// The first AAC frame initializes the decoder; if that fails the
								// decoder is closed and set to null, so the next frame tries
								// again.
								if (pFAAD.nativeAACInit(audio_buffer,
										audio_buffer.length) < 0) {
									pFAAD.nativeAACClose();
									pFAAD = null;
								}
							}

							if (pFAAD != null) {
								byte[] dAAC = pFAAD.nativeAACDecode(
										audio_buffer, audio_buffer.length);
								if (dAAC != null && dAAC.length > 0) {
									audio_track.write(dAAC, 0, dAAC.length); // 往track中写数据
								}
							}
						} else if (audioformat == 3 /* G.711 U-Law */) {
							if (mG711UCodec == null) {
								mG711UCodec = new G711UCodec();
							}
							if (audio_track == null) {

								int minBufSize = AudioTrack.getMinBufferSize(
										sample_rate,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT);

								audio_track = new AudioTrack(
										AudioManager.STREAM_MUSIC,
										sample_rate,
										AudioFormat.CHANNEL_CONFIGURATION_MONO,
										AudioFormat.ENCODING_PCM_16BIT,
										minBufSize * 2,
										AudioTrack.MODE_STREAM);

								audio_track.setStereoVolume(9.0f, 9.0f); // 設定音量大小
								audio_track.play(); // 開始播放

								Log.i(TAG, "004 audio_track_size:"
										+ minBufSize);

							}

							if (mG711UCodec != null) {
								// One 16-bit sample per u-law byte, played mono at the header's
								// sample rate.
								short buffer_to_track[] = new short[audio_buffer.length];

								mG711UCodec.decode(buffer_to_track,
										audio_buffer, audio_buffer.length, 0);

								audio_track.write(buffer_to_track, 0,
										buffer_to_track.length); // 往track中写数据

							}
						}
						state = FIND_NVR_BOUNDARY;
						break;

					// Reached for RECONNECT: closing sets clientSocket to null, so the next pass
					// opens a new connection.
					default:
						CloseConn1();
						break;

				}

			} catch (Exception ex) {

				// Number or date parse errors land here as well, so malformed headers also end in
				// a reconnect after 1 s.
				ex.printStackTrace();
				CloseConn1();

				try {
					Thread.sleep(1000);
				} catch (Exception ep) {
					ep.printStackTrace();
				}

			}
		}
		// After the loop, the socket, the AudioTrack and the native AAC decoder are released; the
		// G.711 codec needs no closing.
		CloseConn1();

		if (audio_track != null) {
			audio_track.flush();
			audio_track.stop();
			audio_track.release();
		}
		if (pFAAD != null) {
			pFAAD.nativeAACClose();
		}

	}

	/**
	 * Little-endian over the whole array: {0x34,0x12} gives 0x1234, an empty array gives 0, and
	 * bytes beyond the fourth shift older bytes out.
	 */
	public int byteToInt(byte b[]) {
		int number = 0x00;

		for (int i = (b.length - 1); i >= 0; i--) {

			number <<= 8;
			number |= b[i] & 0xFF;

		}

		return number;
	}

	/**
	 * Setting clientSocket to null is what makes runPlayBack open a new connection on its next
	 * pass.
	 */
	private void CloseConn1() {
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMacAddress(Context context) {
		String m_szWLANMAC = "";
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Drops the colons from the Wi-Fi MAC address, for example "aa:bb:cc" becomes "aabbcc".
		String[] strArr = wm.getConnectionInfo().getMacAddress().split(":");
		for (String string : strArr) {
			m_szWLANMAC = m_szWLANMAC + string;
		}
		Log.i("macAddress!!", m_szWLANMAC);
		return m_szWLANMAC;
	}

	/**
	 * Two lowercase hex digits per byte, so {0x0A,(byte)0xFF} gives "0aff"; a null or empty array
	 * gives null.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Convert hex string to byte[]
	 * @param hexString the hex string
	 * @return byte[]
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// Upper-casing lets charToByte match both cases; "0aFF" gives {0x0A,(byte)0xFF}, and an
		// odd last character is ignored.
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[
					pos + 1]));
		}
		return d;
	}

	/**
	 * Convert char to byte
	 * @param c char
	 * @return byte
	 */
	private static byte charToByte(char c) {
		// Returns the character's position among the sixteen hex digits, or -1 for any other
		// character.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	private byte[] InitRequest_NVRTI(int nCamNum, String hostIP,
			String userPwdBase64, String startTime, String endTime, String id) {
		String CRLF = "\r\n";

		final String PB_GET_IMAGE_LIVE = "GET /playback.m4v?id=" + id
				+ "&channel=" + nCamNum + "&starttime=" + startTime
				+ "&endtime=" + endTime
				+ " HTTP/1.1\r\n"
				+ "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*\r\n"
				+ "User-Agent: PlaybackClient for Android\r\n"
				+ "Authorization: Basic " + userPwdBase64 + "\r\n" + "Host: "
				+ hostIP + "\r\n" + "Connection: Keep-Alive" + CRLF + CRLF;

		// The log copy hides the Base64 credentials.
		Log.i("TAG", "request:" + PB_GET_IMAGE_LIVE.replace(
				"Authorization: Basic " + userPwdBase64,
				"Authorization: Basic ****"));

		// The request is padded with zero bytes to at least 500 bytes, so a 320-byte request is
		// sent with 180 zero bytes after its blank line.
		int szReqHeader = Math.max(500, PB_GET_IMAGE_LIVE.getBytes().length);
		byte[] tt = new byte[szReqHeader];
		for (int i = 0; i < szReqHeader; i++)
			tt[i] = (byte) 0;
		System.arraycopy(PB_GET_IMAGE_LIVE.getBytes(), 0, tt, 0,
				PB_GET_IMAGE_LIVE.getBytes().length);

		return tt;
	}

	/**
	 * Reads bytes in pairs and returns the line length without its terminator: 0 for an empty
	 * line, -1 on end of stream or error. A full buffer returns bufsize_max and leaves the rest of
	 * the line in the stream.
	 */
	private int SocketRecvLine(InputStream in, byte[] tmpBuf, int bufsize_max) {
		int i = 0;
		int recvLen_ = 0;
		byte bBuf[] = new byte[2];
		try {
			while (i < bufsize_max) {
				recvLen_ = in.read(bBuf, 0, 2);
				if (recvLen_ == 1) {
					// the pair was split across packets: wait for its second byte
					recvLen_ += in.read(bBuf, 1, 1);
				}
				// An end of stream gives -1, or 0 when the second single-byte read also returns
				// -1; both end the line with -1.
				if (recvLen_ > 1) {
					if (bBuf[0] == 0xD) {
						// CR and LF arrived together in this pair
						return i;
					} else {
						tmpBuf[i] = bBuf[0];
						i++;
						if (bBuf[1] == 0xD) {
							// Consumes the LF that follows a CR arriving as the pair's second
							// byte.
							in.read(bBuf, 0, 1);
							return i;
						} else if (bBuf[1] == 0xA) {
							return i;
						} else {
							tmpBuf[i] = bBuf[1];
							i++;
						}

					}
				} else {
					return -1;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("TAG", "SocketRecvLine:" + ex.getMessage());
			i = -1;
		}
		return i;
	}

	/**
	 * Builds a 32-byte packet: the 4-byte tag, the startTime bytes, then 4 bytes from
	 * Util.toByteArray2(3), with the rest zero. startTime must take at most 24 bytes or arraycopy
	 * throws.
	 */
	private byte[] PB_GET_SEGMENTS(String startTime) {
		byte[] TT = null;
		int szReqHeader = 32;
		TT = new byte[szReqHeader];
		for (int i = 0; i < szReqHeader; i++) {
			TT[i] = (byte) 0;
		}
		int szSum = 0;
		System.arraycopy(STORAGE_QUERY_PACKET_TAG.getBytes(), 0, TT, szSum,
				STORAGE_QUERY_PACKET_TAG.getBytes().length);
		szSum += STORAGE_QUERY_PACKET_TAG.getBytes().length;
		System.arraycopy(startTime.getBytes(), 0, TT, szSum,
				startTime.getBytes().length);
		szSum += startTime.getBytes().length;
		System.arraycopy(Util.toByteArray2(QUERY_PB_GET_SEGMENTS), 0, TT, szSum,
				4);
		return TT;

	}

	/**
	 * Turns packed RGB bytes into an ARGB Bitmap. With width as the row stride, it takes a
	 * top-left region sized by resolutionLevel: at level 1 a 640-wide frame gives 640 / 3 * 2 =
	 * 426 columns, and level 4 gives round(640 / 3.5) = 183.
	 */
	private class MyBitmap {

		public Bitmap createMyBitmap(byte[] buf, int width, int height) {
			int colors[] = convertByteToColor(buf);
			if (colors == null)
				return null;

			Bitmap bmp = null;
			try {

				if (resolutionLevel == 4) {
					bmp = Bitmap.createBitmap(colors, 0, width,
							Math.round(width / 3.5f),
							Math.round((height / 3.5f)),
							Bitmap.Config.ARGB_8888);
				} else if (resolutionLevel == 3) {
					bmp = Bitmap.createBitmap(colors, 0, width, width / 3,
							height / 3, Bitmap.Config.ARGB_8888);

				} else if (resolutionLevel == 2) {

					bmp = Bitmap.createBitmap(colors, 0, width, width / 2,
							height / 2, Bitmap.Config.ARGB_8888);
				} else if (resolutionLevel == 1) {

					bmp = Bitmap.createBitmap(colors, 0, width,
							Math.round(width / 3 * 2),
							Math.round((height / 3 * 2)),
							Bitmap.Config.ARGB_8888);
				} else {
					bmp = Bitmap.createBitmap(colors, 0, width, width, height,
							Bitmap.Config.ARGB_8888);
				}
			} catch (Exception ex) {
				// A color array too short for the region makes createBitmap throw, and null is
				// returned after logging.
				Log.e("TAG", String.valueOf(ex.getMessage()));
			}

			return bmp;

		}

		public int[] convertByteToColor(byte[] data) {
			if (data.length == 0)
				return null;

			boolean alpha = false;
			// A length that is not a multiple of three adds one opaque black pixel and ignores the
			// one or two leftover bytes; 7 bytes give two pixels plus black.
			alpha = (data.length % 3 != 0) ? true : false;

			int[] color = new int[(alpha ? data.length / 3 + 1 : data.length / 3)];
			int r = 0;
			int g = 0;
			int b = 0;

			if (!alpha) {
				for (int m = 0; m < color.length; m++) {
					int index = m * 3;
					r = convertByteToInt(data[index++]);
					g = convertByteToInt(data[index++]);
					b = convertByteToInt(data[index++]);
					color[m] = ((0xff << 24) | ((r << 16)) | (g << 8) | b);
				}
			} else {
				for (int m = 0; m < color.length - 1; m++) {
					int index = m * 3;
					r = convertByteToInt(data[index++]);
					g = convertByteToInt(data[index++]);
					b = convertByteToInt(data[index++]);
					color[m] = ((0xff << 24) | ((r << 16)) | (g << 8) | b);
				}
				color[color.length - 1] = 0xff000000;
			}
			return color;

		}

		/**
		 * Unsigned value of the byte: (byte)0xF0 gives 15 * 16 + 0 = 240.
		 */
		public int convertByteToInt(byte data) {
			byte heightBit = (byte) ((data >> 4) & 0x0F);
			byte lowBit = (byte) (0x0F & data);
			return heightBit * 16 + lowBit;
		}

	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Opens a file only when none is open, so a repeated start keeps the current file and name. On
	 * an open failure fos stays null, although h264FileName is already set.
	 */
	private void createH264File(String filename, File h264File)
	{
		if (fos == null) {

			h264FileName = filename;
			Log.i("TAG", "Create H264 File:" + h264FileName + ".h264");

			try {

				if (fos != null) {
					fos.close();
					fos = null;
				}
				fos = new java.io.FileOutputStream(h264File);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Each frame is flushed right away; write errors are only logged, and recording continues.
	 */
	private void wirteToH264File(byte[] buf, int bufSz) {
		try {
			if (fos != null) {
				fos.write(buf, 0, bufSz);
				fos.flush();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("TAG", "wirteToH264File:" + ex.getMessage());
		}
	}

	private boolean saveToMP4(String h264_filename, String mp4_filename) {
		FileDataSourceImpl h264file = null;
		FileOutputStream fosm4v = null;
		try {
			// Closing the raw stream first puts every written byte on disk before mp4parser reads
			// the file.
			if (fos != null) {
				fos.flush();
				fos.close();
				fos = null;
			}

			String RootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/街ほたる/videos";
			File root = new File(RootPath);

			File h264File = new File(root, h264_filename);
			File mp4File = new File(root, mp4_filename);
			if (h264File.exists()) {

				h264file = new FileDataSourceImpl(h264File);

				// Limits the rate written to the MP4: 60 becomes 25 and 3 becomes 15.
				if (framerate > 30) {
					framerate = 25;
				}
				if (framerate < 5) {
					framerate = 15;
				}
				// Timescale framerate * 1000 with 1000 ticks per frame plays at framerate frames
				// per second.
				H264TrackImpl h264Track = new H264TrackImpl(h264file, "eng",
						(long) (framerate * 1000f), 1000);
				
				Movie videoMovies = new Movie();
				videoMovies.addTrack(h264Track);

				Container m4v = new DefaultMp4Builder().build(videoMovies);

				fosm4v = new FileOutputStream(mp4File);

				m4v.writeContainer(fosm4v.getChannel());

				fosm4v.close();
				h264file.close();

				h264File.delete();

				Log.i("TAG", "saveToMP4 Success!!");
				return true;
			} else {
				Log.i("TAG", "saveToMP4 filename:" + h264_filename
						+ " Not Found!!");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("TAG", "saveToMP4:" + ex.getMessage());
			try {
				if (fosm4v != null) {
					fosm4v.close();
				}
				if (h264file != null) {
					h264file.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Names the file "<yyyy-MM-dd_HH-mm-ss>_ch<mCH+1>_PB.h264", so channel 0 gives "_ch1_PB".
	 * Returns true only if the output stream is open.
	 */
	public boolean startRecordingToFile() {
		boolean result = false;
		try {
			String RootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/街ほたる/videos";
			File root = new File(RootPath);
			if (!root.exists()) {
				root.mkdirs();
			}
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

			String h264_filenamefmt = "%s_ch%d_PB.h264";
			String h264_filename = String.format(h264_filenamefmt,
					sdf.format(cal.getTime()), mCH + 1);
			File h264File = new File(root, h264_filename);
			String filename = String.format("%s_ch%d_PB",
					sdf.format(cal.getTime()), mCH + 1);

			createH264File(filename, h264File);
			isRecording = fos != null;

			result = isRecording;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;

	}

	/**
	 * The flags are cleared even when saving fails, so the next recording again waits for an IDR
	 * slice.
	 */
	public void stopRecordingToFile() {
		try {

			boolean saved = saveToMP4(h264FileName + ".h264", h264FileName + ".mp4");

			haveIFrame = false;

			String RootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/街ほたる/videos";
			File root = new File(RootPath);
			File h264File = new File(root, h264FileName + ".h264");
			// the raw recording stays when no MP4 was made of it
			if (saved) {
				h264File.delete();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		isRecording = false;
		haveIFrame = false;

	}

	/**
	 * Parses both strings with the same ISO-style pattern in the device time zone, so the
	 * comparison holds. Returns false only when the start is strictly after the end, so 10:00 to
	 * 09:00 gives false and a parse failure gives true.
	 */
	public boolean isSTimetoETime(String st, String et) {
		boolean result = true;
		try {
			DateFormat sFormatter = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'");
			DateFormat eFormatter = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'");
			Date sd = sFormatter.parse(st);
			Date ed = eFormatter.parse(et);

			if (sd.getTime() > ed.getTime()) {
				result = false;
			}
		} catch (Exception ex) {

		}
		return result;
	}

	/**
	 * Unsigned value of one byte: (byte)0xFF gives 255.
	 */
	public int byteToInt(byte data) {
		int number = 0x00;
		number |= data & 0xFF;

		return number;
	}

}
