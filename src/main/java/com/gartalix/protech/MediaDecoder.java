/*
 * Decodes H.264 ("video/avc") frames with Android's MediaCodec and renders them straight onto a
 * SurfaceHolder's surface. A caller constructs it with a holder, calls createDecoder once with the
 * video size, passes each frame to doDecode, and finally calls release.
 */
package com.gartalix.protech;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi") @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaDecoder {
	
	private MediaCodec mCodec = null;
	private MediaFormat mFormat = null;
	private Surface mSurface = null;
	private SurfaceHolder holder = null;
	private ByteBuffer[] mCodecInputBuffers = null;
	private ByteBuffer[] mCodecOutputBuffers = null;
	private BufferInfo mInfo = null;
	private byte[] outData = null;
	private int sWidth = 0;
	private int sHeight = 0;
	private int vWidth = 0;
	private int vHeight = 0;
	
	/**
	 * Takes the surface at construction time. sWidth and sHeight are only logged later.
	 */
	public MediaDecoder(SurfaceHolder h, int w, int hh){
		holder = h;
		mSurface = holder.getSurface();		
		holder.setSizeFromLayout();
		sWidth = w;
		sHeight = hh;
	}
	
	/**
	 * The activity argument is not stored; this behaves like the first constructor.
	 */
	public MediaDecoder(SurfaceHolder h, PlayBackVideoActivity pbva , int w, int hh){
		holder = h;
		mSurface = holder.getSurface();		
		holder.setSizeFromLayout();
		sWidth = w;
		sHeight = hh;
	}
	
	/**
	 * Configures the codec to render into mSurface, scaled to fit. If any step throws, the error
	 * is only printed and mCodec can stay null, which makes doDecode return false.
	 */
	@SuppressLint("NewApi") @TargetApi(16)
	public void createDecoder(int w, int h){
		
		vWidth = w;
		vHeight = h;
		Log.i("TAG", "createDecoder-- sWidth:"+sWidth+ ",sHeight:"+sHeight);
		Log.i("TAG", "createDecoder-- vWidth:"+vWidth+ ",vHeight:"+vHeight);
		try{
			mCodec = MediaCodec.createDecoderByType("video/avc");
			mFormat = MediaFormat.createVideoFormat("video/avc", w ,h );
			mInfo = new BufferInfo();
			mCodec.configure(mFormat, mSurface, null, 0);
			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			mCodec.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi") @TargetApi(16)
	public boolean doDecode(byte[] inData, int IDRLength){
		int outIndex = -1;
		boolean bReturn = false;
		try {
			if(mCodec == null)
			{
				Log.i("TAG", "mCodec is null");
			}
			else
			{
				mCodecInputBuffers = mCodec.getInputBuffers();
				int inIndex = mCodec.dequeueInputBuffer(10000);

				if (inIndex >= 0) 
				{
					ByteBuffer buffer = mCodecInputBuffers[inIndex];
					((Buffer) buffer).clear(); 
					buffer.put(inData); 

					if (IDRLength > 0) 
					{
						mCodec.queueInputBuffer(inIndex, 0, IDRLength, System.currentTimeMillis(), 0);
					}
					outIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);
				}

				if (outIndex < 0) 
				{
					// When no input slot was free or no frame was ready, output is polled once
					// more, so a call can wait about 20 ms for output.
					outIndex = mCodec.dequeueOutputBuffer(mInfo, 10000); // if Decoder don't draw immediately, try it again		
				}

				if(outIndex >= 0 )
				{
					// Rendering is true, so the frame goes to the surface. A true return means
					// exactly one output buffer was released.
					mCodec.releaseOutputBuffer(outIndex, true);
					bReturn = true;
				}
			}
		} catch (Exception e) {
		}
		
		return bReturn;
	}

	public byte[] captureImage(){
		// Always returns null.
		outData = null;
		
		return outData;
	}
	
	public void release()
	{
		try {
			// mCodec is cleared after release, so a second call does nothing.
			if(mCodec !=null){
				mCodec.stop();
				mCodec.release();
				mCodec = null;
			}
		} catch (Exception e) {
		}
	}
}
