package com.fuho.audio.jni;

/**
 * Stand-in for the maker's native PCM-to-AAC file encoder, which is not to be had here. It writes
 * no file, so a download keeps its video alone.
 */
public class nativefaacAudio {

	public int transPCMToAACByFile(int sampleRate, int mode, int bitRate, String srcFileName, String destFileName,
			String libPath, int flag) {
		return -1;
	}
}
