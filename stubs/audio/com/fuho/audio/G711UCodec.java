package com.fuho.audio;

/**
 * Stand-in for the maker's G.711 codec library: a plain G.711 mu-law decoder with the one
 * member the app calls.
 */
public class G711UCodec {

	/**
	 * Decodes len mu-law bytes of in, from offset on, into 16-bit samples in out.
	 */
	public void decode(short[] out, byte[] in, int len, int offset) {
		for (int i = 0; i < len; i++) {
			int u = ~in[offset + i] & 0xff;
			int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
			out[i] = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
		}
	}
}
