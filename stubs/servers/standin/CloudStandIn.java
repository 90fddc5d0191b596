package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stand-in for the cloud server that checks the app's version (it can't be had here). It answers
 * the path of Constants.SERVER_URL with the seven comma-separated fields of its settings:
 * [0] "N" when the app may no longer be used, [1] the newest version, [2] "N" when the installed
 * version is to be compared with the newest.
 */
public class CloudStandIn extends HttpStandIn {
	public static final String PATH = "/cloudWeb/pushAction.do";
	public final String[] fields = { "Y", "1.0", "Y", "", "", "", "" };

	public CloudStandIn(String host, int port) throws IOException {
		super(host, port);
	}

	@Override
	protected void handle(String path, Map<String, String> params, Map<String, String> headers, OutputStream out)
			throws IOException {
		if (!path.equals(PATH) || !"versionCheck".equals(params.get("action"))) {
			reply(out, "404 Not Found", "text/plain", new byte[0]);
			return;
		}
		reply(out, "200 OK", "text/plain", (String.join(",", fields) + "\r\n").getBytes("UTF-8"));
	}
}
