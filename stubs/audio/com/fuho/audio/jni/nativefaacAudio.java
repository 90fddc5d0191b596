package com.fuho.audio.jni;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;

/**
 * Stand-in for the maker's native PCM-to-AAC file encoder, which is not to be had here: it hands on to
 * FFmpeg's AAC encoder (through the JavaCPP presets) and writes ADTS frames.
 */
public class nativefaacAudio {
	private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
			12000, 11025, 8000, 7350 };

	/**
	 * Encodes a file of 16-bit little-endian PCM (mode channels, bitRate kbit/s) into an ADTS file; answers 0 when
	 * done. libPath and flag name the maker's library and are not used.
	 */
	public int transPCMToAACByFile(int sampleRate, int mode, int bitRate, String srcFileName, String destFileName,
			String libPath, int flag) {
		AVCodecContext c = avcodec_alloc_context3(avcodec_find_encoder_by_name("aac"));
		AVFrame frame = av_frame_alloc();
		AVPacket pkt = av_packet_alloc();
		try (InputStream in = new FileInputStream(srcFileName);
				OutputStream out = new FileOutputStream(destFileName)) {
			c.sample_rate(sampleRate);
			c.bit_rate(bitRate * 1000L);
			c.sample_fmt(AV_SAMPLE_FMT_FLTP);
			av_channel_layout_default(c.ch_layout(), mode);
			c.time_base().num(1).den(sampleRate);
			if (avcodec_open2(c, c.codec(), (AVDictionary) null) < 0) {
				return -1;
			}
			frame.format(AV_SAMPLE_FMT_FLTP);
			frame.nb_samples(c.frame_size());
			av_channel_layout_copy(frame.ch_layout(), c.ch_layout());
			if (av_frame_get_buffer(frame, 0) < 0) {
				return -1;
			}
			int index = 0;
			while (index < SAMPLE_RATES.length - 1 && SAMPLE_RATES[index] != sampleRate) {
				index++;
			}
			byte[] pcm = new byte[c.frame_size() * mode * 2];
			float[] plane = new float[c.frame_size()];
			for (long pts = 0;; pts += frame.nb_samples()) {
				int n = in.readNBytes(pcm, 0, pcm.length) / (2 * mode);
				if (n == 0) {
					break;
				}
				av_frame_make_writable(frame);
				frame.nb_samples(n);
				frame.pts(pts);
				for (int ch = 0; ch < mode; ch++) {
					for (int i = 0; i < n; i++) {
						int k = (i * mode + ch) * 2;
						plane[i] = (short) ((pcm[k] & 0xff) | (pcm[k + 1] << 8)) / 32768f;
					}
					new FloatPointer(frame.data(ch)).put(plane, 0, n);
				}
				if (encode(c, frame, pkt, out, index) < 0) {
					return -1;
				}
			}
			return encode(c, null, pkt, out, index);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			av_packet_free(pkt);
			av_frame_free(frame);
			avcodec_free_context(c);
		}
	}

	/**
	 * Sends a frame (null flushes) and writes each packet it gives with its ADTS header, index being the sample
	 * rate's place in SAMPLE_RATES.
	 */
	private static int encode(AVCodecContext c, AVFrame frame, AVPacket pkt, OutputStream out, int index)
			throws IOException {
		if (avcodec_send_frame(c, frame) < 0) {
			return -1;
		}
		int channels = c.ch_layout().nb_channels();
		while (avcodec_receive_packet(c, pkt) == 0) {
			int len = pkt.size() + 7;
			out.write(new byte[] { (byte) 0xff, (byte) 0xf1, (byte) (0x40 | index << 2 | channels >> 2),
					(byte) ((channels & 3) << 6 | len >> 11), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1f),
					(byte) 0xfc });
			byte[] data = new byte[pkt.size()];
			pkt.data().get(data);
			out.write(data);
			av_packet_unref(pkt);
		}
		return 0;
	}
}
