package com.fuho.audio.jni;

/**
 * Stand-in for the maker's native AAC decoder library, which is not to be had here. It decodes
 * nothing: nativeAACInit answers -1, so the app leaves AAC audio out.
 */
public class nativefaadAudio {

	public int nativeAACInit(byte[] data, int length) {
		return -1;
	}

	public byte[] nativeAACDecode(byte[] data, int length) {
		return null;
	}

	public void nativeAACClose() {
	}
}
