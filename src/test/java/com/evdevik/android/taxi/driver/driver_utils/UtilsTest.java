/*
 * Tests the Utils HTTP helpers, the frame-string converters and FileDownloader against a real HTTP
 * server started in-process on the loopback address. startServer runs before each test and
 * stopServer after it, so each test gets a fresh server whose answer depends only on the request
 * path, and base holds that server's root URL. refusedUrl supplies a URL on a port with no
 * listener, for connection failures. The tests expect failures to come back as JSON values in
 * "Result" or "code", not as thrown exceptions.
 */
package com.evdevik.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.evdevik.android.taxi.driver.driver_utils.downloader.DownloadProgressListener;
import com.evdevik.android.taxi.driver.driver_utils.downloader.FileDownloader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * Robolectric's application context, passed to every Utils call and to FileDownloader.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	/** /500 fails, /text is no JSON, /sms is an OK answer, /echo returns the request body in Msg. */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
		// binding to loopback keeps the server local to the test.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A single context at "/" receives every path, and the handler chooses its answer from the
		// path.
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream sent = new ByteArrayOutputStream();
				// Drains the whole request body into sent so that /echo can return it.
				for (int b; (b = in.read()) != -1;) {
					sent.write(b);
				}
				// Every other path, including /500 and /driver.apk, gets 20000 'x' characters: a
				// string of 20000 NUL chars with each one replaced. The /sms Msg is itself a JSON
				// string holding code and msg. /echo inserts the raw body without escaping, which
				// works because a form-encoded body holds no quotes.
				String body = path.equals("/text") ? "error"
						: path.equals("/sms") ? "{\"Result\":\"OK\",\"Msg\":\"{\\\"code\\\":\\\"1\\\",\\\"msg\\\":\\\"ok\\\"}\"}"
						: path.equals("/echo") ? "{\"Result\":\"OK\",\"Msg\":\"" + sent.toString("UTF-8") + "\"}"
						: new String(new char[20000]).replace('\0', 'x');
				byte[] bytes = body.getBytes("UTF-8");
				// Only /500 gets status 500; it still carries the 20000-byte body. The length
				// given is the byte count, which is the size that is then written.
				ex.sendResponseHeaders(path.equals("/500") ? 500 : 200, bytes.length);
				ex.getResponseBody().write(bytes);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Stops at once without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Binds a free port and closes it again, so a connection to that port is refused; getLocalPort
	 * still answers after close.
	 */
	private String refusedUrl() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		s.close();
		return "http://127.0.0.1:" + s.getLocalPort() + "/x.faces";
	}

	@Test
	public void httpHelpersAnswerFailuresWithResultAndPostFormInUtf8() throws Exception {
		// Expected mapping: a refused connection gives network_error, status 500 gives
		// server_error (here through doHttpsGet on a plain http URL), and a 200 answer with a
		// non-JSON body also gives server_error.
		assertEquals("network_error", Utils.doHttpGet(ctx, refusedUrl()).getString("Result"));
		assertEquals("server_error", Utils.doHttpsGet(ctx, base + "/500").getString("Result"));
		assertEquals("server_error", Utils.doHttpGet(ctx, base + "/text").getString("Result"));
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("name", "张三"));
		pairs.add(new BasicNameValuePair("pwd", "a&b"));
		JSONObject posted = Utils.doHttpPost(ctx, base + "/echo", pairs);
		assertEquals("OK", posted.getString("Result"));
		// UTF-8 percent-encoding of 张三 is E5 BC A0 E4 B8 89; the & inside a value becomes %26, and
		// the pairs are joined by a bare &.
		assertEquals("name=%E5%BC%A0%E4%B8%89&pwd=a%26b", posted.getString("Msg"));
	}

	@Test
	public void doHttpGetCodeMsgAnswersWithCodeAndMsg() throws Exception {
		// doHttpGetCodeMsg reads its code from the JSON inside Msg; on failure it puts the same
		// error names into code.
		assertEquals("1", Utils.doHttpGetCodeMsg(ctx, base + "/sms").getString("code"));
		assertEquals("server_error", Utils.doHttpGetCodeMsg(ctx, base + "/500").getString("code"));
		assertEquals("network_error", Utils.doHttpGetCodeMsg(ctx, refusedUrl()).getString("code"));
	}

	@Test
	public void frameStringsAreUnescapedSplitAndReadAsGbk() throws Exception {
		String text = "3公里，起点：火车站，终点：机场";
		// Each GBK string is ended by a 00 byte, and end00StringToArray splits on those endings,
		// giving exactly two parts with no empty trailing part.
		String hex = ConvertUtil.bytesToHexString(text.getBytes("GBK")) + "00"
				+ ConvertUtil.bytesToHexString("v/1.amr".getBytes("GBK")) + "00";
		List<String> parts = ReverseConvertUtil.end00StringToArray(hex);
		assertEquals(2, parts.size());
		assertEquals(text, ReverseConvertUtil.hexToStringGBK(parts.get(0)));
		assertEquals("v/1.amr", ReverseConvertUtil.hexToStringGBK(parts.get(1)));
		// 7d02 becomes 7e and 7d01 becomes 7d: 8b 00 7d02 01 7d01 05 turns into 8b 00 7e 01 7d 05.
		assertEquals("8b007e017d05", ReverseConvertUtil.unescape7E7d("8b007d02017d0105"));
	}

	@Test
	public void downloadIsCompleteOnDiskWhenTheLastSizeIsReported() {
		// /driver.apk is answered with the 20000-byte default body.
		final FileDownloader loader = new FileDownloader(ctx, base + "/driver.apk",
				ctx.getFilesDir(), "driver.apk", 1);
		final File file = new File(ctx.getFilesDir(), "driver.apk");
		// A one-element array lets the anonymous listener store a value.
		final long[] lengthAtEnd = {-1};
		// The assertion comes straight after download, so the test relies on the listener calls
		// having finished by the time download returns.
		loader.download(new DownloadProgressListener() {
			public void onDownloadSize(long size) {
				// Records the file's length on disk at the moment the reported size reaches the
				// total, which shows the data is written before the last report.
				if (size == loader.getFileSize()) {
					lengthAtEnd[0] = file.length();
				}
			}

			public void onDownloadingInterrupted() {
			}

			public void onDownloadStartError() {
			}
		});
		// The list elements must match in type as well as value: 20000 boxes to Integer and 20000L
		// to Long, so getFileSize is compared as an int and the file length as a long.
		assertEquals(Arrays.asList(20000, 20000L), Arrays.asList(loader.getFileSize(), lengthAtEnd[0]));
	}
}
