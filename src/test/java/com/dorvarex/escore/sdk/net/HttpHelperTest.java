/*
 * Tests HttpHelper against a local HTTP server that records each request and answers with a queued
 * status and the body "reply N", where N counts the requests so far. Setup plants manifest
 * meta-data and a subscriber id in Robolectric so the device fields of each request are known in
 * advance. Teardown stops the server and clears the proxy system properties so one test cannot
 * steer another. The tests cover a GET that returns a body only on 200, a null result when no
 * reply comes, the encrypted POST with a single retry, statistics posting, and routing through the
 * WAP proxy.
 */
package com.dorvarex.escore.sdk.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dorvarex.escore.sdk.util.Encryptor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	/** Statuses to answer in turn; the last one stays. */
	private final LinkedList<Integer> statuses = new LinkedList<Integer>();
	/** Each request as "METHOD path?query|X-Online-Host|body". */
	private final List<String> requests = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|"
					+ exchange.getRequestHeaders().getFirst("X-Online-Host") + "|" + body);
			// The last status stays: with [500, 200], the first request takes the 500 and every
			// later one gets 200.
			int status = statuses.size() > 1 ? statuses.removeFirst() : statuses.getFirst();
			byte[] reply = ("reply " + requests.size()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Until a test changes the queue, every request is answered with 200.
		statuses.add(200);

		Bundle metaData = new Bundle();
		// Stored as a number, so the expected plaintext shows the app id as the digits "1001".
		metaData.putInt("ESCORE_APPID", 1001);
		metaData.putString("ESCORE_CHANNEL", "ch7");
		metaData.putString("ESCORE_AIK", "aik9");
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData = metaData;
		// A known subscriber id lets the tests find it inside the encrypted body and check that it
		// never reaches the log.
		shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
	}

	@After
	public void stopServer() {
		server.stop(0);
		// System properties are JVM-wide, so a proxy setting left behind would reroute the next
		// test's requests.
		System.clearProperty("escore.online");
		System.clearProperty("escore.proxy");
	}

	private static void assertNoDeviceIdLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// The failing log line itself becomes the assertion message.
			assertFalse(item.msg, item.msg.contains("460001234567890") || item.msg.contains("aik9"));
		}
	}

	private static String utf8(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	@Test
	public void queryResourceGivesTheBodyOfA200Only() throws Exception {
		assertEquals("reply 1", utf8(HttpHelper.queryResourceByHttp(new HttpGet(base + "/res"))));
		// This replaces the only queued status, so every later answer is 404 and the helper must
		// give null.
		statuses.set(0, 404);
		assertNull(HttpHelper.queryResourceByHttp(new HttpGet(base + "/res")));
	}

	@Test
	public void queryResourceGivesNullWhenTheServerNeverAnswers() throws Exception {
		// A socket read is not interrupted, so the call runs apart and the bound is kept here.
		ExecutorService caller = Executors.newSingleThreadExecutor();
		// With a backlog of 1 and no accept, the connection can complete but no reply ever comes,
		// so only the helper's own timeout can end the call within 12 seconds.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			HttpGet get = new HttpGet("http://127.0.0.1:" + silent.getLocalPort() + "/res");
			assertNull(caller.submit(() -> HttpHelper.queryResourceByHttp(get)).get(12, TimeUnit.SECONDS));
		} finally {
			caller.shutdownNow();
		}
	}

	@Test
	public void fetchDataPostsTheEncryptedFieldAndRetriesOnce() throws Exception {
		// The plaintext is the caller's query followed by version, appId, channel, aik, aid (equal
		// to appId) and imsi, in that order.
		String expected = "m=" + Encryptor.encrypt("a=1&yjf_version=androidV3.1.6&appId=1001&channel=ch7"
				+ "&aik=aik9&aid=1001&imsi=460001234567890");
		assertEquals("reply 1", utf8(HttpHelper.fetchDataFromServer(context, base + "/data", "a=1")));
		// Decoding the whole record undoes the form encoding of the Base64 characters; the header
		// is null because no proxy is set.
		assertEquals("POST /data|null|" + expected, URLDecoder.decode(requests.get(0), "UTF-8"));
		assertNoDeviceIdLogged();

		statuses.set(0, 500);
		statuses.add(200);
		// With [500, 200], request 2 fails and the retry (request 3) gets 200, hence "reply 3".
		assertEquals("reply 3", utf8(HttpHelper.fetchDataFromServer(context, base + "/data", "a=1")));

		statuses.set(0, 500);
		// With only 500 queued, requests 4 and 5 both fail, so the result is null and the total of
		// five shows exactly one retry.
		assertNull(HttpHelper.fetchDataFromServer(context, base + "/data", "a=1"));
		assertEquals(5, requests.size());
	}

	@Test
	public void postStatisticsPostsTheSameRequest() throws Exception {
		String expected = "m=" + Encryptor.encrypt("s=2&yjf_version=androidV3.1.6&appId=1001&channel=ch7"
				+ "&aik=aik9&aid=1001&imsi=460001234567890");
		assertArrayEquals("reply 1".getBytes(StandardCharsets.UTF_8),
				HttpHelper.postStatistics(context, base + "/stat", "s=2"));
		assertEquals("POST /stat|null|" + expected, URLDecoder.decode(requests.get(0), "UTF-8"));
		assertNoDeviceIdLogged();
	}

	@Test
	public void proxyModeSendsToTheProxyWithTheOriginalHost() throws Exception {
		System.setProperty("escore.online", "true");
		// The local server stands in as the proxy, so the request line keeps only path and query
		// while X-Online-Host carries the target host.
		System.setProperty("escore.proxy", "127.0.0.1:" + server.getAddress().getPort());
		assertEquals("reply 1", utf8(HttpHelper.queryResourceByHttp(new HttpGet("http://data.example/res?q=1"))));
		assertEquals("GET /res?q=1|data.example|", requests.get(0));

		statuses.set(0, 500);
		statuses.add(200);
		assertEquals("reply 3", utf8(HttpHelper.fetchDataFromServer(context, "http://data.example/data", "a=1")));
		// Cutting at the last '|' drops the encrypted body and checks only method, path and host
		// header of the retried POST.
		assertEquals("POST /data|data.example", requests.get(2).substring(0, requests.get(2).lastIndexOf('|')));
	}
}
