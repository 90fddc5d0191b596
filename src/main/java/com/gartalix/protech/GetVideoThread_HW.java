/*
 * Pulls a live H.264 stream, with optional AAC or G.711 µ-law audio, from a camera over a raw HTTP
 * socket and plays it: a state machine parses the multipart reply, video frames go to MediaDecoder
 * on the surface, and audio goes to an AudioTrack. run, driven as a TimerTask, stays in
 * runDASHCAM's loop until SetRunning(false) or a 401 reply; a caught exception or a RECONNECT
 * state closes the socket, waits 2 s, and the next pass reconnects. Recording shares state with
 * that loop: startRecordingToFile opens fos, the loop appends frames once an IDR slice has been
 * seen (haveIFrame), and stopRecordingToFile turns the raw file into an MP4 at iVideoFrameRate.
 */
package com.gartalix.protech;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimerTask;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class GetVideoThread_HW extends TimerTask {
    /**
     * Initial state value only; it is replaced by FIND_NVR_BOUNDARY_STR each time a connection
     * opens.
     */
    private final int FIND_00dcH264_01dcH264 = 2;
    /**
     * RECONNECT has no case of its own, so it reaches the switch's default branch, which closes
     * the socket and sleeps before the next connect.
     */
    private final int RECONNECT = 100, FIND_FRAME_LEN = 101;
    final int FIND_HEADER = 201,FIND_DATA = 202;

    final int FIND_IPCAM_BOUNDARY_STR =  301 , FIND_IPCAM_BOUNDARY = 302 ,FIND_IPCAM_FRAME_SIZE =  303 ,FIND_IPCAM_FRAME =  304;
    /**
     * The streaming loop cycles boundary string, boundary, part headers, part body, then returns
     * to the boundary search for each following part.
     */
    final int FIND_NVR_BOUNDARY_STR =  401 , FIND_NVR_BOUNDARY = 402 , FIND_NVR_FRAME_SIZE = 403, FIND_NVR_FRAME =  404;
    private int state = this.FIND_00dcH264_01dcH264;
    private MediaDecoder mDecoder = null;
    private SurfaceView mSurfaceView = null;
    private Socket clientSocket = null;
    private InputStream  is = null;
    private OutputStream  os = null;
    private int outputWidth = 0, outputHeight = 0,frameResolution = 0 ;
    private String sServerIP = "", sServerAccount = "", sServerPassword ="";
    private int iChannel = 0, iServerPort = 0;
    private boolean bIsOutputImageData = false;
    private LiveActivity mainDecode = null;
    public boolean isbIsOutputImageData() {
        return bIsOutputImageData;
    }
    public void setbIsOutputImageData(boolean bIsOutputImageData) {
        this.bIsOutputImageData = bIsOutputImageData;
    }
    /**
     * m_running ends the loop in runDASHCAM; it is cleared by SetRunning(false) or by a 401 reply.
     */
    private boolean bIsStarted = false,m_running = true;
    private static final String TXSERVICE_TAG					= "3GTX";
    private static final String TXSERVICE_VERSION				= "V100";
    private static final int TXService_Type_AppLogin		= 2;
    private static final int TXVideo_H264_PVOP			= 3;
    private boolean isRecording = false;
    /**
     * True once the current recording has written its first IDR frame; from then on every decoded
     * video frame is appended. Reset when recording stops.
     */
    boolean haveIFrame = false;
    private static final int TXSERVICE_SMALL_TXTSIZ			= 0x20;
    private static final int TXSERVICE_LARGE_TXTSIZ			= 0x40;
    /**
     * Set from the X-Framerate part header and used as the MP4 track rate when a recording is
     * saved.
     */
    int iVideoFrameRate = 20;
    Handler handler;
    private String Base64AccPass = "";
    /**
     * The decoder is built with a 0x0 size here; its real size is supplied later through
     * createDecoder once an SPS has been parsed from the stream.
     */
    public GetVideoThread_HW(LiveActivity _MainDecode, int _iChannel, String _sServerIP,  int _iServerPort, String _sServerAccount, String _sServerPassword, String _Base64AccPass, SurfaceView mSurfaceView,Handler _handler){
        this.sServerIP = _sServerIP; this.sServerAccount = _sServerAccount; this.sServerPassword = _sServerPassword; this.iChannel = _iChannel; this.iServerPort = _iServerPort; this.mainDecode = _MainDecode;
        Base64AccPass = _Base64AccPass;
        this.mSurfaceView = mSurfaceView;
        this.handler = _handler;
        mDecoder = new MediaDecoder(mSurfaceView.getHolder(), 0, 0);
    }
    public void  SetRunning(boolean _IsRunning){ this.m_running = _IsRunning; }
    @Override
    public void run() {
        runDASHCAM(this.iServerPort, this.iChannel, this.Base64AccPass);
    }
    /**
     * Nulling the fields matters: the loop reconnects only when it finds clientSocket == null.
     */
    private void CloseConnection() {
        try {
            if (is != null) { is.close();  is = null;  }
            if (os != null) {   os.close(); os = null; }
            if (clientSocket != null) { clientSocket.close(); clientSocket = null; }
        } catch (Exception e ){
            e.printStackTrace();
        }
    }
    /**
     * Buffers, the audio track and the AAC decoder are locals that survive reconnects inside the
     * loop and are released only after the loop ends.
     */
    private void runDASHCAM(int iServerPort, int iChannel, String base64AccPass) {
        // Holds one part body; it grows when a part is larger and never shrinks.
        byte[] out_byteBuf          = new byte[128*1024];
        byte[] split_byteBuf        = new byte[1024];
        // Overwritten with the first five bytes of each received part, then compared with the SPS
        // start pattern.
        byte byteH264Header[]       = {0x00,0x00,0x00,0x01,0x67};       //first 5 bytes of each frame, compared with the SPS start code
        int TOTAL_BUFFER_SIZE       = 128*1024;
        String sBoudaryPrifix       = "";
        int BUFLEN                  = -1,SAMPLE_RATE=8000;
        AudioTrack audioTrack       = null;
        int  contentLength          = 0;
        nativefaadAudio NaAAC       = null;
        int codecId                 = 0;    // 3: U-LAW, 8: AAC
        G711UCodec g711UCodec       = null;
        boolean bIsCreadedDecode    = false;
        boolean isIFrame            = false;
        int picWidth                = 0, picHeight = 0;
        byte[] saveBuf              = null;      byte[] decodedData = null;       int saveLength = 0;
        boolean HaveVideo 		    = false, HaveAudio = false,bIsFirstDecode = true;
        Message msg;
        while (this.m_running) {
            try {
                if (clientSocket == null) {
                    // With no usable address, the default gateway is tried instead, polling every
                    // 100 ms until a non-empty address comes back.
                    if(sServerIP == null || (sServerIP.equals("") || sServerIP.equals("0.0.0.0"))) {
                        sServerIP = Util.getDefaultGateway(mainDecode);
                        Thread.sleep(100); continue;
                    }
                    state = this.FIND_NVR_BOUNDARY_STR;
                    clientSocket = new Socket();
                    // A 3000 ms connect timeout; a failed connect throws, is caught below, and the
                    // loop retries after 2 s.
                    clientSocket.connect(new InetSocketAddress(this.sServerIP, iServerPort), 3000);
                    is = clientSocket.getInputStream(); os = clientSocket.getOutputStream();
                    // Passing 0 selects the "/video" request path in InitRequest_DASHCAM.
                    byte sendBuf[] = InitRequest_DASHCAM(iChannel, sServerIP, base64AccPass, 0); os.write(sendBuf);
                    // Clearing bIsCreadedDecode makes each new connection create the decoder again
                    // from its first SPS.
                    sBoudaryPrifix = ""; bIsCreadedDecode = false; isIFrame = false;
                }
                switch (state) {
                    case FIND_NVR_BOUNDARY_STR:     //get boundary for check each frame header is started or not
                        // SocketRecvLine returns the line length without CR/LF, 0 for an empty
                        // line and -1 on end of stream or a read error.
                        BUFLEN = SocketRecvLine(is, split_byteBuf, 1024);
                        if (BUFLEN > 0) {
                            // The whole 1024-byte buffer is turned into a string; bytes after the
                            // line are zero because SocketRecvLine clears the buffer first.
                            String get_line = new String(split_byteBuf);
                            int position1 = get_line.indexOf("boundary=");
                            // A 401 reply stops the thread altogether instead of reconnecting.
                            if(get_line.indexOf("HTTP/1.1 401 Unauthorized") >= 0 ) {
                                state = RECONNECT; this.m_running = false;
                                break;
                            }
                            if(position1 >= 0) {
                                // 9 is the length of "boundary=", so the prefix is everything
                                // after it on that line.
                                sBoudaryPrifix = get_line.substring(position1+9);
                                if (sBoudaryPrifix.length() > 0) state = FIND_NVR_BOUNDARY; else state = RECONNECT;
                            }
                        } else if (BUFLEN < 0) state = RECONNECT;
                        break;
                    case FIND_NVR_BOUNDARY: //find frame boundary
                        BUFLEN = SocketRecvLine(is, split_byteBuf, 1024);
                        if (BUFLEN > 0) {
                            String get_line = new String(split_byteBuf);
                            // Lines without the boundary are skipped; the first line containing it
                            // starts the part's header block.
                            if (get_line.indexOf(sBoudaryPrifix) >= 0) state = FIND_NVR_FRAME_SIZE;
                        } else if (BUFLEN < 0) state = RECONNECT;
                        break;
                    case FIND_NVR_FRAME_SIZE:   //find frame size
                        // Per-part values are reset so a header missing from this part cannot
                        // inherit the previous part's kind or length.
                        HaveVideo = false;  HaveAudio = false; contentLength = 0;
                        while (true) {
                            BUFLEN = SocketRecvLine(is, split_byteBuf, 1024);
                            // An empty line (0) ends the headers; -1 on end of stream also ends
                            // them, and with a length already known it leads to FIND_NVR_FRAME,
                            // which sees BUFLEN < 0, reads nothing and moves to RECONNECT.
                            if (BUFLEN <= 0) {  //an empty line ends the frame header
                                if (contentLength <= 0) state = FIND_NVR_BOUNDARY; else state = FIND_NVR_FRAME;
                                break;
                            }
                            // Cutting at BUFLEN drops the zero padding so header values parse
                            // cleanly.
                            String get_line_info = new String(split_byteBuf).substring(0, BUFLEN);
                            int pos_start_content = 0, pos_start_value = 0, pos_end_value = BUFLEN;
                            // A Content-Type naming image or video marks the part as video; any
                            // other line containing "audio" marks it as audio.
                            if ((pos_start_content = get_line_info.indexOf("Content-Type: ")) >= 0
                                    && (get_line_info.indexOf("image") >= 0 || get_line_info.indexOf("video") >= 0)) HaveVideo = true; 	//get Video StartCodeIndex
                            else if (get_line_info.indexOf("audio") >= 0) {HaveAudio = true;}
                            else if (get_line_info.indexOf("Bitrate:") >= 0) ;
                            else if (get_line_info.indexOf("X-Framerate: ") >= 0)
                                try {
                                    // For example "X-Framerate: 15" splits at ':' into " 15",
                                    // giving 15; a value that fails to parse resets the rate to
                                    // 20.
                                    iVideoFrameRate = Integer.parseInt(get_line_info.substring(0,BUFLEN).split(":")[1].trim());
                                } catch (Exception ex){ iVideoFrameRate = 20;}
                            if (get_line_info.indexOf("SampleRate: ") >= 0){
                                if ((pos_start_content = get_line_info.indexOf("SampleRate: ")) >= 0){
                                    pos_start_content += ("SampleRate: ").length();
                                    // A malformed SampleRate value throws, which the outer handler
                                    // turns into a reconnect.
                                    SAMPLE_RATE = Integer.parseInt(get_line_info.substring(pos_start_content).trim());
                                }
                            }

                            //get Content-Length
                            if ((pos_start_content = get_line_info.indexOf("Content-Length: ")) >= 0) {
                                pos_start_value = pos_start_content + ("Content-Length: ").length();
                                // For example "Content-Length: 4096" gives 4096; as with
                                // SampleRate, a bad number ends the connection through the outer
                                // handler.
                                contentLength   = Integer.parseInt(get_line_info.substring(pos_start_value).trim());
                            }
                            //get X-Codec
                            if ((pos_start_content = get_line_info.indexOf("X-Codec: ")) >= 0) {
                                pos_start_value = pos_start_content + ("X-Codec: ").length();
                                String codec = get_line_info.substring(pos_start_value, pos_end_value).trim();
                                // Codec names other than AAC and U-LAW leave codecId as it was.
                                if (codec.equalsIgnoreCase("AAC"))codecId = 8; else if (codec.equalsIgnoreCase("U-LAW"))codecId = 3;
                            }
                        }
                        break;
                    case FIND_NVR_FRAME:   //response video or audio data
                            // dstlen counts bytes still owed for this part and dstptr the bytes
                            // already stored.
                            int dstlen = contentLength, dstptr = 0;
                            while (dstlen > 0) {
                                if (BUFLEN >= 0) {
                                    if (dstptr >= TOTAL_BUFFER_SIZE) {   // grow the buffer only as the frame data actually arrives
                                        // Growth doubles up to the part size; for a 300000-byte
                                        // part the buffer fills its 131072 bytes, grows to
                                        // min(300000, 262144) = 262144, fills again, then grows to
                                        // min(300000, 524288) = 300000.
                                        int newSize = (int) Math.min((long) contentLength, (long) TOTAL_BUFFER_SIZE * 2);
                                        out_byteBuf = Arrays.copyOf(out_byteBuf, newSize); TOTAL_BUFFER_SIZE = newSize;
                                    }
                                    // A -1 from read (end of stream) makes BUFLEN negative, which
                                    // ends the loop on the next pass and steers the part to
                                    // RECONNECT.
                                    BUFLEN = is.read(out_byteBuf, dstptr, Math.min(dstlen, TOTAL_BUFFER_SIZE - dstptr)); dstlen -= BUFLEN; dstptr += BUFLEN;
                                } else break;
                            }
                            for (int ll = 0; ll < 5; ll++) byteH264Header[ll] = out_byteBuf[ll];
                            // Only a part whose full Content-Length arrived is decoded or played.
                            if (BUFLEN >= 0 && dstptr > 0 && dstptr == contentLength) {
                                // decode h264
                                if(Arrays.equals(byteH264Header,new byte[]{0x00,0x00,0x00,0x01,0x67})){
                                    isIFrame=true;
                                }
                                if(!bIsCreadedDecode) {
                                    SeqParameterSet spsTemp;
                                    // Finds the first NAL unit in the buffer so its header type
                                    // can be read.
                                    ByteBuffer bb = H264Utils.nextNALUnit(ByteBuffer.wrap(out_byteBuf));
                                    if(bb!=null){
                                        int type = NALUnit.read(bb).type.getValue();
                                        // NAL type 7 is the H.264 sequence parameter set; sizes
                                        // come from macroblock counts, e.g.
                                        // pic_width_in_mbs_minus1 = 79 gives 80 << 4 = 1280 and
                                        // pic_height_in_map_units_minus1 = 44 gives 720.
                                        if(type == 7) {
                                            spsTemp = SeqParameterSet.read(bb);
                                            picWidth = ((spsTemp.pic_width_in_mbs_minus1 + 1) << 4);
                                            picHeight = ((spsTemp.pic_height_in_map_units_minus1 + 1) << 4);
                                            if(picWidth==0||picHeight==0) {state = RECONNECT;continue;}
                                        }
                                    }
                                    // If this part held no SPS, decoder creation waits for a later
                                    // part; until then video parts are not decoded.
                                    if(picWidth > 0 && picHeight > 0) {
                                        mDecoder.createDecoder(picWidth, picHeight);
                                        bIsStarted = true;bIsCreadedDecode = true;bIsFirstDecode=true;
                                        // Pauses 1.2 s after creating the decoder before the first
                                        // frame is fed to it.
                                        Thread.sleep(1200);
                                    }
                                }
                                if(HaveVideo && isIFrame && bIsCreadedDecode ) {
                                    if(!m_running) break;
                                	if(!bIsFirstDecode) {
                                        mDecoder.doDecode(out_byteBuf, dstptr);
                                    } else {
                                        // retry until the new decoder accepts the first frame
                                        for (int tries = 0; tries < 10000 && !mDecoder.doDecode(out_byteBuf, dstptr); tries++) {
                                        }
                                        msg = new Message();
                                        msg.what = 1;
                                        // what = 1 is the only message this class posts, sent once
                                        // per decoder after its first frame.
                                        handler.sendMessage(msg);
                                        bIsFirstDecode=false;
                                    }
                                    if (isRecording) {
                                        // Recording starts at the first IDR slice so the raw file
                                        // begins with a frame that can be decoded on its own.
                                        if(haveIFrame) {
                                            wirteToH264File(out_byteBuf, dstptr);
                                        }
                                        else if(H264Utils.idrSlice(ByteBuffer.wrap(out_byteBuf))) {
                                            wirteToH264File(out_byteBuf, dstptr);haveIFrame = true;
                                        }
                                    }
                                }
                            	else if (HaveAudio && this.m_running) {
                                    // An exact-size copy is made because both decoders below are
                                    // given the whole array length.
                                    saveBuf = new byte[contentLength]; System.arraycopy(out_byteBuf, 0, saveBuf, 0, contentLength);
                                    if (codecId == 8) {
                                        if (audioTrack == null) {
                                            // The AAC track opens in stereo at twice the header
                                            // sample rate, e.g. 8000 becomes 16000 Hz, with five
                                            // times the minimum buffer.
                                            int aacSampleRate = SAMPLE_RATE * 2;
                                            int bufSize = AudioTrack.getMinBufferSize(aacSampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, aacSampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 5, AudioTrack.MODE_STREAM);
                                            // AudioTrack clamps volumes above its maximum gain, so
                                            // this sets full volume on both channels.
                                            audioTrack.setStereoVolume(9, 9);
                                            audioTrack.play();
                                        }

                                        // The first AAC part initialises the native decoder; if
                                        // that fails the decoder is dropped and the next part
                                        // tries again.
                                        if (NaAAC == null) {
                                            NaAAC = new nativefaadAudio();
                                            if (NaAAC.nativeAACInit(saveBuf, saveBuf.length) < 0) {
                                                NaAAC.nativeAACClose(); NaAAC = null;
                                            }
                                        }
                                        if (NaAAC != null) {
                                            decodedData = NaAAC.nativeAACDecode(saveBuf, saveBuf.length);
                                            if (decodedData != null && decodedData.length > 0) audioTrack.write(decodedData, 0, decodedData.length);
                                        }
                                    } else if (codecId == 3) { //if audio is g711
                                        if (audioTrack == null) {
                                            int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 5, AudioTrack.MODE_STREAM);
                                            audioTrack.setStereoVolume(9, 9);
                                            audioTrack.play();
                                        }
                                        if(g711UCodec == null) g711UCodec = new G711UCodec();
                                        if(g711UCodec != null) {
                                            saveLength = saveBuf.length;
                                            // One 16-bit sample per µ-law byte, e.g. 320 bytes
                                            // give 320 samples, 40 ms at 8000 Hz.
                                            short[] output = new short[saveLength];
                                            g711UCodec.decode(output, saveBuf, saveLength, 0);
                                            audioTrack.write(output, 0, output.length);
                                        }
                                    }
                                }
                            }
                            // A part that ended in end of stream leads to a reconnect; otherwise
                            // the next boundary is searched.
                            if (BUFLEN >= 0) state = FIND_NVR_BOUNDARY; else state = RECONNECT;
                        break;
                    // Reached for RECONNECT and the initial state; after closing, clientSocket is
                    // null so the next pass connects again.
                    default:
                        CloseConnection();
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace(); CloseConnection();
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs once the loop ends, releasing the decoder, socket, audio track and AAC decoder.
        if(mDecoder!=null){
            mDecoder.release();mDecoder = null;
        }
        CloseConnection();
        if (audioTrack != null) {
            audioTrack.flush();audioTrack.stop();audioTrack.release();
        }
        if(NaAAC != null) NaAAC.nativeAACClose();
    }
    /**
     * Builds the HTTP GET with Basic authorization: 1 requests the "/videocif" path, 0 the
     * "/video" path, and any other value leaves the request empty. The result is zero-padded to at
     * least 500 bytes, so those zeros are sent after the header.
     */
    public static byte[] InitRequest_DASHCAM(int iChannel, String hostname, String accountpw, int IsVideoAndAudio)
    {
        String request = "";
        if (IsVideoAndAudio == 1)
            request =
                String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
                                "GET /videocif" ,iChannel,".m4v?t=1341462333 HTTP/1.1\r\n",
                                "Authorization: Basic ",accountpw,"\r\n",
                                "User-Agent: DashViewer for Android\r\n",
                                "Accept: */*\r\n",
                                "Range: bytes=0-\r\n",
                                "Host: ",
                                hostname,"\r\n",
                                "Connection: close\r\n","\r\n");
        else if (IsVideoAndAudio == 0)
            request =
                    String.format("%s%d%s%s%s%s%s%s%s%s%s%s%s%s",
                            "GET /video" ,iChannel,".m4v?t=1341462333 HTTP/1.1\r\n",
                            "Authorization: Basic ",accountpw,"\r\n",
                            "User-Agent: DashViewer for Android\r\n",
                            "Accept: */*\r\n",
                            "Range: bytes=0-\r\n",
                            "Host: ",hostname,"\r\n",
                            "Connection: close\r\n","\r\n");
        byte[] szRequest = new byte[Math.max(500, request.getBytes().length)];
        for(int i = 0; i <500; i++)
            szRequest[i] = 0x00;
        System.arraycopy(request.getBytes(), 0, szRequest, 0, request.getBytes().length);
        return szRequest;
    }
    /**
     * Reads one byte at a time until LF, returning the line length without CR or LF; for "abc\r\n"
     * the CR at index 3 is not counted, the LF then lands at index 3, is zeroed, and 3 is
     * returned. A line that fills the buffer without LF returns buflen, and end of stream or an
     * exception returns -1.
     */
    private int SocketRecvLine(InputStream psSocket, byte[] buf, int buflen) {
        for (int i = 0; i < buflen; i++)
            buf[i] = 0;
        int rc = 0;
        while (rc < buflen) {
            try {
                if (psSocket.read(buf, rc, 1) <= 0) {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                rc = -1;
                break;
            }
            if (10 == buf[rc]) {
                buf[rc] = 0;
                return rc;
            }
            // a CR is overwritten by the next byte read
            if (13 != buf[rc]) {
                rc++;
            }
        }
        return rc;
    }
    /**
     * Names the raw file from the current time and the 1-based channel, e.g. channel 0 gives
     * "<time>_ch1_L.h264". Returns true only if fos is open; if a file was already open it keeps
     * that file and name.
     */
    public boolean startRecordingToFile(){
        boolean _isRecording=false;
        try {
            String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()+"/街ほたる/videos";
            File rootPath = new File(ROOT);
            if (!rootPath.exists())
                rootPath.mkdirs();
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String h264filename = String.format("%s_ch%d_L.h264", df.format(c.getTime()), iChannel+1);
            File h264File = new File(rootPath, h264filename);
            createH264File(String.format("%s_ch%d_L", df.format(c.getTime()), iChannel+1),h264File);
            isRecording = fos != null;
            _isRecording = isRecording;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return _isRecording;
    }
    /**
     * saveToMP4 removes the raw file itself on success, so the delete below only repeats that
     * case; on failure the .h264 file stays on disk.
     */
    public void stopRecordingToFile(){
        try {
            boolean saved = saveToMP4(h264FileName + ".h264", h264FileName + ".mp4");
            haveIFrame = false;
            String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/街ほたる/videos";
            File rootPath = new File(ROOT);
            File h264Filel = new File(rootPath, h264FileName + ".h264");
            // the raw recording stays when no MP4 was made of it
            if (saved) h264Filel.delete();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        isRecording = false;
        haveIFrame = false;
    }
    public boolean isRecording() {
        return isRecording;
    }
    private String h264FileName = "";
    private FileOutputStream fos = null;
    /**
     * Opens a file only when none is open, and records its base name for stopRecordingToFile; if
     * opening fails fos stays null and recording does not start.
     */
    private void createH264File(String _filename,File _h264file) {
        if (fos == null) {
            this.h264FileName = _filename;
            Log.i("TAG", "Create H264 File:" + this.h264FileName + ".h264");
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
                fos = new FileOutputStream(_h264file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Closing fos first flushes the raw data and makes wirteToH264File skip further frames. The
     * rate is clamped (above 30 becomes 25, below 5 becomes 15) and used as timescale rate * 1000
     * with 1000 per frame, so 20 gives 20000 / 1000 = 20 frames per second.
     */
    private boolean saveToMP4(final String _H264Filename, final String _Mp4Filename) {
        FileDataSourceImpl h264source = null;
        FileOutputStream fs = null;
        try {
            if(fos!=null) {
                fos.flush();
                fos.close();
                fos = null;
            }
            String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/街ほたる/videos";
            File rootPath = new File(ROOT);
            File h264File = new File(rootPath, _H264Filename);
            File mp4File = new File(rootPath, _Mp4Filename);
            if (h264File.exists()) {
                h264source = new FileDataSourceImpl(h264File);
                if(iVideoFrameRate > 30) iVideoFrameRate = 25;
                if(iVideoFrameRate < 5) iVideoFrameRate = 15;
                H264TrackImpl readyh264Track = new H264TrackImpl(h264source, "eng", (long) (iVideoFrameRate * 1000f), 1000);
                Movie m = new Movie();
                m.addTrack(readyh264Track);
                Container out = new DefaultMp4Builder().build(m);
                fs = new FileOutputStream(mp4File);
                out.writeContainer(fs.getChannel());
                fs.close();
                h264source.close();
                h264File.delete();
                Log.i("TAG", "saveToMP4 Success!!");
                return true;
            }else{
                Log.i("TAG", "saveToMP4 filename:"+_H264Filename+" Not Found!!");
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Log.e("TAG","saveToMP4:"+ex.getMessage());
            try {
                if (fs != null) fs.close();
                if (h264source != null) h264source.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Each frame is flushed straight away so the raw file holds every written frame even if the
     * stream stops; with no open file the call does nothing.
     */
    private void wirteToH264File(byte[] buffer,int len){
       try{
           if(fos!=null) {
               fos.write(buffer, 0, len);
               fos.flush();
           }
       }catch (Exception ex){
           ex.printStackTrace();
           Log.e("TAG","wirteToH264File:"+ex.getMessage());
       }
    }
}
