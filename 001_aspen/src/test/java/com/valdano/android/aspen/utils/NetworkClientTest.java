/*
 * Exercises NetworkClient against a local MockWebServer: each test queues canned answers, fires a
 * request, and takes the callback's outcome from a blocking queue, since answers may arrive on
 * another thread. The tests cover query encoding, error statuses, rejected URLs, cookies carried
 * with and without persistence, and a single retry after a timeout. tearDown restores the static
 * socket timeout so a value changed by one test does not leak into the next.
 */
package com.valdano.android.aspen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest
{
	private MockWebServer server;
	/**
	 * Each entry is {exception or null, body}, so slot 0 tells success from failure.
	 */
	private final BlockingQueue<Object[]> results = new ArrayBlockingQueue<Object[]>(10);
	private final NetworkClientCallback callback = new NetworkClientCallback()
	{
		@Override
		public void onSuccess(String responseString)
		{
			results.add(new Object[] {null, responseString});
		}

		@Override
		public void onFailure(Throwable exception, String responseString)
		{
			results.add(new Object[] {exception, responseString});
		}
	};

	@Before
	public void setUp() throws Exception
	{
		server = new MockWebServer();
		server.start();
	}

	@After
	public void tearDown() throws Exception
	{
		NetworkClient.setSocketTimeout(NetworkClient.DEFAULT_SOCKET_TIMEOUT);
		server.shutdown();
	}

	private Object[] result() throws InterruptedException
	{
		// Waits up to 10 seconds because NetworkClient answers asynchronously; a null poll means
		// the callback never fired.
		Object[] result = results.poll(10, TimeUnit.SECONDS);
		assertTrue("no callback", result != null);
		return result;
	}

	@Test
	public void getEncodesTheQueryString() throws Exception
	{
		server.enqueue(new MockResponse().setBody("ok"));
		Map<String, String> params = new LinkedHashMap<String, String>();
		// The space and ampersand check form encoding: "a b" becomes a+b and "c&d" becomes c%26d,
		// giving /q?a+b=c%26d&e=f; LinkedHashMap keeps the order fixed.
		params.put("a b", "c&d");
		params.put("e", "f");
		new NetworkClient().get(server.url("/q").toString(), params, callback);
		Object[] result = result();
		assertNull(result[0]);
		assertEquals("ok", result[1]);
		assertEquals("/q?a+b=c%26d&e=f", server.takeRequest().getPath());
	}

	@Test
	public void errorAnswerGoesToOnFailureWithItsBody() throws Exception
	{
		server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
		new NetworkClient().post(server.url("/p").toString(), "x=1", callback);
		Object[] result = result();
		assertTrue(result[0] instanceof IOException);
		// A non-2xx answer arrives as an IOException whose message starts with the status, and its
		// body is still handed over.
		assertTrue(((Throwable)result[0]).getMessage().startsWith("404:"));
		assertEquals("missing", result[1]);
		assertEquals("x=1", server.takeRequest().getBody().readUtf8());
	}

	@Test
	public void invalidUrlFailsAtOnce()
	{
		new NetworkClient().get("ftp://host/file", callback);
		new NetworkClient().post("not a url", "", callback);
		// A plain poll without waiting, so both failures must be reported before get and post
		// return.
		assertTrue(results.poll()[0] instanceof InvalidParameterException);
		assertTrue(results.poll()[0] instanceof InvalidParameterException);
	}

	@Test
	public void cookiesOfOneAnswerGoWithTheNext() throws Exception
	{
		// Runs once with in-memory cookies and once with persistent ones; distinct names keep the
		// first pass's cookie from satisfying the second check.
		for(boolean persist : new boolean[] {false, true})
		{
			String name = persist ? "kept" : "memory";
			server.enqueue(new MockResponse().addHeader("Set-Cookie", name + "=1; Path=/").setBody("one"));
			server.enqueue(new MockResponse().setBody("two"));
			new NetworkClient().post(server.url("/c").toString(), "a", callback, persist);
			assertEquals("one", result()[1]);
			new NetworkClient().post(server.url("/c").toString(), "b", callback, persist);
			assertEquals("two", result()[1]);
			// Skips the first request; only the second should carry the cookie set by the first
			// answer.
			server.takeRequest();
			String cookie = server.takeRequest().getHeader("Cookie");
			assertTrue(cookie, cookie.contains(name + "=1"));
		}
	}

	@Test
	public void timeoutIsRetriedOnce() throws Exception
	{
		// At 300 ms the NO_RESPONSE answer times out quickly, so the retry fetches "late" and the
		// server sees two requests.
		NetworkClient.setSocketTimeout(300);
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		server.enqueue(new MockResponse().setBody("late"));
		new NetworkClient().get(server.url("/t").toString(), callback);
		assertEquals("late", result()[1]);
		assertEquals(2, server.getRequestCount());
	}
}
