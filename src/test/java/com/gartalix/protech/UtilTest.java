/*
 * Pins Util's time, version, NMEA, blank-stripping and byte helpers, and the toInt2 readers of
 * GetPlayBackThread and GetDownloadThread. It uses plain JUnit with no Robolectric runner.
 */
package com.gartalix.protech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartalix.protech.util.Util;

import java.util.TimeZone;

import org.junit.Test;

public class UtilTest {

	@Test
	public void localAndUtcTimesRoundTripOutsideUtc() {
		// The default zone is set to Asia/Taipei, UTC+8, so that conversions move the time, and it
		// is restored in finally. 08:30:05 local gives 00:30:05Z whether a "+" or a space
		// separates date and time, and local midnight on 1 March falls back to 28 February 16:00Z.
		TimeZone before = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
		try {
			String utc = Util.dateToUTCDate("2026-03-01+08:30:05");
			assertEquals("2026-03-01T00:30:05Z", utc);
			assertEquals(utc, Util.dateToUTCDate("2026-03-01 08:30:05"));
			assertEquals("2026-03-01 08:30:05", Util.UTCdateToDate(utc));
			assertEquals("08:30:05", Util.UTCDateToTime(utc));
			assertEquals("2026-02-28T16:00:00Z", Util.dateToUTCDate("2026-03-01 00:00:00"));
		} finally {
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void compareTimeIsTrueOnlyWhenTheFirstIsLater() {
		// The comparison is strict, so equal times give false.
		assertTrue(Util.compareTime("10:05:00", "09:59:59"));
		assertFalse(Util.compareTime("09:59:59", "10:05:00"));
		assertFalse(Util.compareTime("10:05:00", "10:05:00"));
	}

	@Test
	public void versionCompareSaysNOnlyForAnOlderInstall() {
		// "N" only when the first version is older. Parts compare as numbers, so 1.10 is newer
		// than 1.9, and 1.0 is older than 1.0.1.
		assertEquals("N", Util.versionCompare("1.0", "2.0"));
		assertEquals("Y", Util.versionCompare("1.0", "1.0"));
		assertEquals("Y", Util.versionCompare("2.0", "1.9"));
		assertEquals("Y", Util.versionCompare("1.10", "1.9"));
		assertEquals("N", Util.versionCompare("1.0", "1.0.1"));
		assertEquals("Y", Util.versionCompare("1.0.1", "1.0"));
	}

	@Test
	public void nmeaChecksumAndBlanks() {
		// 6A is the NMEA checksum, the XOR of the characters after "$", for this sentence.
		assertEquals("6A", Util.GetCheckSum("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W"));
		// Spaces, tabs, CR and LF are removed anywhere in the text, not only at the ends.
		assertEquals("{\"a\":[1,2]}", Util.replaceBlank(" {\"a\" :\t[1,\r\n2]} "));
	}

	@Test
	public void toByteArray2IsReadBackByTheThreads() {
		// Positive, large and negative values must survive the round trip through both threads'
		// toInt2. The last assertion fixes the byte order as low byte first.
		for (int v : new int[] { 3, 0x12345678, -2 }) {
			byte[] b = Util.toByteArray2(v);
			assertEquals(v, GetPlayBackThread.toInt2(b));
			assertEquals(v, GetDownloadThread.toInt2(b));
		}
		assertArrayEquals(new byte[] { 3, 0, 0, 0 }, Util.toByteArray2(3));
	}

	@Test
	public void cameraActionIsEmptyWhenNothingAnswers() {
		assertEquals("", Util.vacronCamHttpAction("http://127.0.0.3/vb.htm", "YWRtaW46YWRtaW4=", "getdevicetype", 2000));
	}
}
