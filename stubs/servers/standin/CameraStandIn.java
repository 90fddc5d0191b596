package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.fuho.audio.jni.nativefaacAudio;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Stand-in for the WiFi dash camera, a device that can't be had here. It speaks the camera's HTTP
 * protocol as the app uses it, behind Basic admin:admin: vb.htm queries and settings (kept in
 * {@link #settings}, so a run can read back what it was sent), recordlist.cgi over three
 * consecutive records of an hour that run up to the present, the live stream video0.m4v and
 * video1.m4v paced at the frame rate, and playback.m4v from the asked time on, as fast as the
 * client reads. Video is H.264 made by jcodec from plain pictures, another colour for each
 * channel, encoded once and repeated. Audio parts go beside it: a tone, mu-law on channel 1 and AAC
 * on channel 2 (one ADTS frame a part, as many as keep up with the video, encoded once by the app's
 * AAC encoder, which hands on to FFmpeg). A test can make it stop recording at a time, or its link
 * slow.
 */
public class CameraStandIn extends HttpStandIn {
	public static final int FPS = 10, WIDTH = 320, HEIGHT = 240;
	private static final String AUTH = "Basic YWRtaW46YWRtaW4=", BOUNDARY = "camboundary";
	private static final String[] SETTABLE = { "viewerid", "newdate", "newtime", "CmsAddr", "CmsPort", "apply",
			"WlanMode", "WlanSsid", "WlanWpaPsk", "GpsRenew" };

	/** Its model and ID, and every setting it was sent. */
	public final Map<String, String> settings = new ConcurrentHashMap<>();
	/** When it stopped recording (epoch seconds): its records end there and playback closes there. */
	public volatile long recordingStoppedAt = Long.MAX_VALUE;
	/** A slow link, when above 0: vb.htm replies come this many ms late, a record list and each part in two pieces this far apart. */
	public volatile int slowLinkMs;
	private final long firstRecordStart = System.currentTimeMillis() / 1000 - 3 * 3600;
	private final byte[][][] gops = new byte[2][][];
	private final byte[] audio = tone();
	private byte[][] aac;

	public CameraStandIn(String host, int port) throws IOException {
		super(host, port);
		settings.put("devicetype", "E08");
		settings.put("ID", "CAM0001");
	}

	@Override
	protected void handle(String path, Map<String, String> params, Map<String, String> headers, OutputStream out)
			throws IOException {
		if (!AUTH.equals(headers.get("authorization"))) {
			reply(out, "401 Unauthorized", "text/plain", new byte[0]);
		} else if (path.equals("/vb.htm")) {
			send(out, new byte[0], 0);
			reply(out, "200 OK", "text/plain", vb(params).getBytes("UTF-8"));
		} else if (path.equals("/recordlist.cgi")) {
			// the app reads the status line and exactly one header line before the body
			byte[] b = ("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n\r\n" + recordList(params)).getBytes("UTF-8");
			send(out, b, b.length - 2);
		} else if (path.matches("/video[01]\\.m4v")) {
			stream(out, path.charAt(6) - '0', 0, false);
		} else if (path.equals("/playback.m4v")) {
			String stime = params.get("stime");
			long start = stime != null ? parse(stime, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault())
					: parse(params.get("starttime"), "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
			stream(out, Integer.parseInt(params.get("channel")), start, true);
		} else {
			reply(out, "404 Not Found", "text/plain", new byte[0]);
		}
	}

	private String vb(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet()) {
			String name = p.getKey();
			if (name.equals("getdevicetype") || name.equals("getmodelname")) {
				String value = settings.getOrDefault(name.substring(3), "");
				sb.append(value.isEmpty() ? "NG " + name : "OK " + name + "=" + value).append("\r\n");
			} else if (name.equals("getdeviceinfo")) {
				sb.append("OK getdeviceinfo\r\nID=").append(settings.get("ID")).append("\r\nModel=")
						.append(settings.getOrDefault("devicetype", "")).append("\r\n");
			} else if (List.of(SETTABLE).contains(name) && p.getValue() != null) {
				settings.put(name, p.getValue());
				sb.append("OK ").append(name).append("\r\n");
			} else {
				sb.append("NG ").append(name).append("\r\n");
			}
		}
		return sb.toString();
	}

	/** Records of an hour each from three hours before it started, the last one up to now. */
	private String recordList(Map<String, String> params) {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		String pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		long from = parse(params.get("starttime"), pattern, utc), to = parse(params.get("endtime"), pattern, utc);
		long now = Math.min(System.currentTimeMillis() / 1000, recordingStoppedAt);
		int max = Integer.parseInt(params.getOrDefault("maxcount", "30"));
		List<String> rows = new ArrayList<>();
		for (long start = firstRecordStart; start < now && rows.size() < max; start += 3600) {
			long end = start + 7200 > now ? now : start + 3600;
			if (start <= to && end >= from) {
				rows.add("{\"start\":\"" + format(start, pattern, utc) + "\",\"end\":\"" + format(end, pattern, utc)
						+ "\",\"id\":\"" + start + "\"}");
			}
			if (end == now) {
				break;
			}
		}
		return "{\"recordlist\":[" + String.join(",", rows) + "]}";
	}

	/** Parts from start (epoch seconds) on until the client closes (playback: or the recording stopped); playback parts carry X-PTS and X-Time. */
	private void stream(OutputStream out, int ch, long start, boolean playback) throws IOException {
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n")
				.getBytes("ISO-8859-1"));
		byte[][] gop = gop(ch);
		byte[][] aac = ch == 1 ? aac() : null;
		for (long n = 0, sent = 0; !playback || start + n / FPS < recordingStoppedAt; n++) {
			String head = "Content-Type: video/h264\r\nX-Framerate: " + FPS + "\r\n";
			if (playback) {
				head += "X-PTS: " + n * 90000 / FPS + "\r\nX-Time: " + (start + n / FPS) + "\r\n";
			}
			part(out, head, gop[(int) (n % FPS)]);
			if (aac != null) {
				// an AAC frame holds 1024 samples: send as many as keep the sound up with the video
				for (; sent * 1024 < (n + 1) * 8000 / FPS; sent++) {
					part(out, "Content-Type: audio/aac\r\nX-Codec: AAC\r\nSampleRate: 8000\r\n", aac[(int) (sent % aac.length)]);
				}
			} else {
				part(out, "Content-Type: audio/basic\r\nX-Codec: U-LAW\r\nSampleRate: 8000\r\n", audio);
			}
			if (!playback) {
				try {
					Thread.sleep(1000 / FPS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void part(OutputStream out, String head, byte[] body) throws IOException {
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		part.write(("--" + BOUNDARY + "\r\n" + head + "Content-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
		part.write(body);
		part.write("\r\n".getBytes("ISO-8859-1"));
		send(out, part.toByteArray(), 3);
	}

	/** Writes b, on a slow link its first split bytes, then the rest slowLinkMs later. */
	private void send(OutputStream out, byte[] b, int split) throws IOException {
		int pause = slowLinkMs;
		if (pause > 0) {
			out.write(b, 0, split);
			out.flush();
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		} else {
			split = 0;
		}
		out.write(b, split, b.length - split);
		out.flush();
	}

	/** One second of frames, a key frame with its SPS first, a bar moving across a plain picture. */
	private synchronized byte[][] gop(int ch) {
		if (gops[ch] == null) {
			H264Encoder encoder = new H264Encoder();
			gops[ch] = new byte[FPS][];
			for (int i = 0; i < FPS; i++) {
				Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420);
				int[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
				for (int k = 0; k < y.length; k++) {
					int x = k % WIDTH;
					y[k] = x / 16 == i * 2 ? 235 : 110;
				}
				Arrays.fill(u, ch == 0 ? 180 : 60);
				Arrays.fill(v, ch == 0 ? 90 : 190);
				ByteBuffer buf = encoder.encodeFrame(pic, ByteBuffer.allocate(WIDTH * HEIGHT * 2), i == 0, i);
				gops[ch][i] = new byte[buf.remaining()];
				buf.get(gops[ch][i]);
			}
		}
		return gops[ch];
	}

	/** A second of the tone as ADTS frames, encoded once. */
	private synchronized byte[][] aac() throws IOException {
		if (aac == null) {
			File pcm = File.createTempFile("tone", ".pcm"), adts = File.createTempFile("tone", ".aac");
			ByteBuffer b = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < 8000; i++) {
				b.putShort((short) sample(i));
			}
			Files.write(pcm.toPath(), b.array());
			new nativefaacAudio().transPCMToAACByFile(8000, 1, 16, pcm.getPath(), adts.getPath(), null, 0);
			byte[] all = Files.readAllBytes(adts.toPath());
			List<byte[]> frames = new ArrayList<>();
			for (int i = 0, len; i + 7 <= all.length; i += len) {
				len = (all[i + 3] & 3) << 11 | (all[i + 4] & 0xff) << 3 | (all[i + 5] & 0xff) >> 5;
				frames.add(Arrays.copyOfRange(all, i, i + len));
			}
			pcm.delete();
			adts.delete();
			aac = frames.toArray(new byte[0][]);
		}
		return aac;
	}

	/** Sample i of a 440 Hz tone at 8000 samples a second. */
	private static int sample(int i) {
		return (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
	}

	/** A tenth of a second of the tone, mu-law coded. */
	private static byte[] tone() {
		byte[] b = new byte[8000 / FPS];
		for (int i = 0; i < b.length; i++) {
			int pcm = sample(i);
			int sign = pcm < 0 ? 0x80 : 0;
			int mag = Math.min(Math.abs(pcm), 32635) + 0x84;
			int exp = 7;
			for (int mask = 0x4000; (mag & mask) == 0 && exp > 0; mask >>= 1) {
				exp--;
			}
			b[i] = (byte) ~(sign | (exp << 4) | ((mag >> (exp + 3)) & 0x0f));
		}
		return b;
	}

	private static long parse(String s, String pattern, TimeZone zone) {
		try {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setTimeZone(zone);
			return f.parse(s).getTime() / 1000;
		} catch (Exception e) {
			return System.currentTimeMillis() / 1000;
		}
	}

	private static String format(long sec, String pattern, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(zone);
		return f.format(new Date(sec * 1000));
	}
}
