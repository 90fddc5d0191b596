package com.fuho.audio.jni;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.ByteArrayOutputStream;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;

/**
 * Stand-in for the maker's native AAC decoder library, which is not to be had here: it hands on to
 * FFmpeg's AAC decoder (through the JavaCPP presets), ADTS frames in, 16-bit little-endian PCM out.
 */
public class nativefaadAudio {
	private AVCodecContext context;
	private AVFrame frame;
	private AVPacket packet;

	/** Opens the decoder; answers -1 when data does not start with an ADTS header. */
	public int nativeAACInit(byte[] data, int length) {
		if (length < 2 || (data[0] & 0xff) != 0xff || (data[1] & 0xf0) != 0xf0) {
			return -1;
		}
		context = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_AAC));
		frame = av_frame_alloc();
		packet = av_packet_alloc();
		return avcodec_open2(context, context.codec(), (AVDictionary) null);
	}

	/** Decodes one ADTS frame into interleaved samples; empty while the decoder has nothing yet. */
	public byte[] nativeAACDecode(byte[] data, int length) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		if (av_new_packet(packet, length) < 0) {
			return pcm.toByteArray();
		}
		packet.data().put(data, 0, length);
		int sent = avcodec_send_packet(context, packet);
		av_packet_unref(packet);
		while (sent >= 0 && avcodec_receive_frame(context, frame) == 0) {
			int channels = frame.ch_layout().nb_channels(), n = frame.nb_samples();
			float[][] planes = new float[channels][n];
			for (int ch = 0; ch < channels; ch++) {
				new FloatPointer(frame.data(ch)).get(planes[ch]);
			}
			for (int i = 0; i < n; i++) {
				for (int ch = 0; ch < channels; ch++) {
					int s = (int) (Math.max(-1f, Math.min(1f, planes[ch][i])) * 32767);
					pcm.write(s);
					pcm.write(s >> 8);
				}
			}
		}
		return pcm.toByteArray();
	}

	/** Frees the decoder. */
	public void nativeAACClose() {
		if (context != null) {
			avcodec_free_context(context);
			av_frame_free(frame);
			av_packet_free(packet);
			context = null;
		}
	}
}
