/*
 * Drives the Authentication singleton end to end over HTTP. One MockWebServer plays every remote
 * endpoint, answering by path from the answers map, and setUp points AspenConstants.BASE_URL and
 * every config URL at it. Because the singleton and its AuthState are static, setUp clears both so
 * each test starts unconfigured. A test calls configure first, registers answers for the paths the
 * next call needs, then calls a public method with a Result and waits in await, which idles the
 * main looper until the handler runs. AuthNChangedEvents reach events through the @Subscribe
 * method once configure has added this test as a listener, and requests records every hit so a
 * test can check what was sent.
 */
package com.valdano.android.clientless.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.otto.Subscribe;
import com.valdano.android.aspen.AspenConstants;
import com.valdano.android.clientless.adobe.pass.config.AdobePassConfig;
import com.valdano.android.clientless.adobe.pass.data.AuthNToken;
import com.valdano.android.clientless.adobe.pass.data.MediaToken;
import com.valdano.android.clientless.adobe.pass.data.RegToken;
import com.valdano.android.clientless.adobe.pass.events.AuthNChangedEvent;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;
import com.valdano.android.clientless.data.AsyncDataHandler;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest
{
	/**
	 * mvpdA is usable and has a picker image, while mvpdDark is listed but in its dark phase. A
	 * sign-in with mvpdDark, or with an mvpd the list lacks, is expected to end in a logout.
	 */
	private static final String MANIFEST = "{\"providers\": [{\"mvpd\": \"mvpdA\", \"isInDarkPhase\": false, \"pickerImage\": \"a.png\"},"
		+ " {\"mvpd\": \"mvpdDark\", \"isInDarkPhase\": true}]}";

	private MockWebServer server;
	/** Answers by path; the last one of a list answers every later request. */
	private final Map<String, LinkedList<MockResponse>> answers = new HashMap<String, LinkedList<MockResponse>>();
	/**
	 * Synchronized because the dispatcher adds to it from the server's threads while the test
	 * thread reads.
	 */
	private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<RecordedRequest>());
	private final List<AuthNChangedEvent> events = new ArrayList<AuthNChangedEvent>();
	private AdobePassConfig config;
	private Authentication auth;

	/**
	 * Records the one callback a call ends with. It is public and static so ServicesTest can reuse
	 * it with await. done is volatile and written last, so a thread that sees it true also sees
	 * value or error.
	 */
	public static class Result extends AsyncDataHandler
	{
		public Object value;
		public Throwable error;
		public volatile boolean done;

		@Override
		public void onSucceeded(Object value)
		{
			this.value = value;
			done = true;
		}

		@Override
		public void onFailed(Throwable error)
		{
			this.error = error;
			done = true;
		}
	}

	@Subscribe
	public void onAuthNChanged(AuthNChangedEvent event)
	{
		events.add(event);
	}

	@Before
	public void setUp() throws Exception
	{
		Authentication.mAuthentication = null;
		Authentication.mAuthState = new AuthState();
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher()
		{
			@Override
			public MockResponse dispatch(RecordedRequest request)
			{
				requests.add(request);
				synchronized(answers)
				{
					// The query is cut off at the first ? so answers match on the path alone, and
					// a path with no answers gets a 404. With three answers (ABC123, DEF456 and a
					// 400), the first two are removed as they are served, and the 400 then repeats
					// for every later call.
					LinkedList<MockResponse> list = answers.get(request.getPath().split("\\?")[0]);
					if(list == null)
					{
						return new MockResponse().setResponseCode(404);
					}
					return list.size() > 1 ? list.removeFirst() : list.getFirst();
				}
			}
		});
		server.start();
		AspenConstants.BASE_URL = server.url("/aspen/").toString();

		config = new AdobePassConfig();
		// Config paths such as /api/v1/logout start with a slash; stripping the server's trailing
		// slash keeps the joined URL from having two.
		config.server = server.url("/").toString().replaceAll("/$", "");
		config.requestor = "REQ";
		config.privateKey = "private";
		config.publicKey = "public";
		config.deviceID = "device1";
		config.deviceType = "tv";
		config.osID = "android";
		config.propertyName = "prop";
		config.registrationURL = "http://activate.example";
		config.mvpdConfigUrl = server.url("/mvpd/config.json").toString();
		config.tokenServiceUrl = server.url("/token").toString();
		// The interval is 1000 ms, the amount by which pollUntilSignedIn advances the looper to
		// fire the next poll.
		config.authNPollInterval = 1000;
		auth = Authentication.getInstance();
	}

	@After
	public void tearDown() throws Exception
	{
		server.shutdown();
	}

	private void answer(String path, MockResponse... responses)
	{
		synchronized(answers)
		{
			LinkedList<MockResponse> list = new LinkedList<MockResponse>();
			Collections.addAll(list, responses);
			answers.put(path, list);
		}
	}

	private static MockResponse json(int code, String body)
	{
		return new MockResponse().setResponseCode(code).setBody(body);
	}

	private void configure()
	{
		// configure returns null on success and an error object otherwise.
		assertNull(auth.configure(RuntimeEnvironment.getApplication(), config));
		auth.addListener(this);
	}

	public static Result await(Result result) throws InterruptedException
	{
		// Gives up after 10 s, so the assertion fails with "no answer" instead of the test
		// hanging.
		long end = System.currentTimeMillis() + 10000;
		while(!result.done && System.currentTimeMillis() < end)
		{
			// Idles the main looper so that work posted to it, such as result callbacks, can run
			// while the call is pending.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no answer", result.done);
		return result;
	}

	private List<RecordedRequest> requestsTo(String path)
	{
		List<RecordedRequest> found = new ArrayList<RecordedRequest>();
		// toArray on the synchronized list copies under its lock, so the loop cannot clash with
		// the dispatcher adding a request.
		for(RecordedRequest request : requests.toArray(new RecordedRequest[0]))
		{
			if(request.getPath().startsWith(path))
			{
				found.add(request);
			}
		}
		return found;
	}

	private AuthNToken signIn(String mvpd) throws Exception
	{
		// The token expires an hour (3600000 ms) ahead, so it is still valid when checked.
		answer("/api/v1/tokens/authn", json(200, "{\"mvpd\": \"" + mvpd + "\", \"userId\": \"u1\", \"expires\": " + (System.currentTimeMillis() + 3600000) + "}"));
		Result result = new Result();
		auth.checkAuthNStatus(result);
		// The value is null when the sign-in was refused, as the dark-phase and unknown mvpd cases
		// expect.
		return (AuthNToken)await(result).value;
	}

	private void waitForLogout(int count) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// count is cumulative: requests keeps every logout from earlier in the test, so the second
		// refused sign-in waits for 2.
		while(!(requestsTo("/api/v1/logout").size() == count && Authentication.mAuthState.getAuthenticationState() == AuthState.AUTHN_STATE.UNAUTHENTICATED)
			&& System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(AuthState.AUTHN_STATE.UNAUTHENTICATED, auth.retrieveStatus().getAuthenticationState());
	}

	@Test
	public void configureOnceAndCheckTheCalls() throws Exception
	{
		Result result = new Result();
		// Before configure, every call is refused with ERROR_CODE_INVALID_AUTH_INSTANCE, even when
		// a valid listener is passed.
		assertEquals(Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE, auth.getRegistrationCode(result).getErrorCode());
		assertEquals(Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE, auth.startAuthNPoll(result).getErrorCode());
		assertEquals(Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE, auth.getMediaToken("res", result).getErrorCode());
		assertEquals(Authentication.ERROR_CODE_INVALID_AUTH_INSTANCE, auth.checkAuthN().getErrorCode());

		configure();
		assertEquals(AuthState.INIT_STATE.INITIALIZED, auth.retrieveStatus().getInitState());
		// A second configure is refused, null listeners are refused, and a media token is refused
		// while the user is not authenticated.
		assertEquals(Authentication.ERROR_CODE_INVALID_AUTHSTATE, auth.configure(RuntimeEnvironment.getApplication(), config).getErrorCode());
		assertEquals(Authentication.ERROR_CODE_INVALID_LISTENER, auth.startAuthNPoll(null).getErrorCode());
		assertEquals(Authentication.ERROR_CODE_INVALID_LISTENER, auth.logout(null).getErrorCode());
		assertEquals(Authentication.ERROR_CODE_INVALID_AUTHSTATE, auth.getMediaToken("res", result).getErrorCode());
		// configure fetches the analytics config under BASE_URL, with the propertyName prop in the
		// path. That fetch is the first request the server saw.
		assertEquals("/aspen/clientless/prop/aspenanalytics.json", server.takeRequest().getPath());

		auth.updateAuthState(true);
		assertTrue(auth.retrieveStatus().isAuthenticated());
		auth.updateAuthState(false);
		assertFalse(auth.retrieveStatus().canAuthorize());
	}

	@Test
	public void registrationCode() throws Exception
	{
		configure();
		answer("/reggie/v1/REQ/regcode", json(201, "{\"code\": \"ABC123\", \"expires\": 1000, \"info\": {\"registrationURL\": \"http://activate.example\"}}"),
			json(201, "{\"code\": \"DEF456\", \"info\": {}}"), json(400, "{}"));
		// Lifespan 0 is expected to send ttl=1800 and lifespan 100 to send ttl=600, each paired in
		// order with its queued answer.
		long[] lifespans = {0, 100};
		String[] ttls = {"ttl=1800", "ttl=600"};
		for(int i = 0; i < 2; i++)
		{
			config.registrationLifespan = lifespans[i];
			Result result = new Result();
			assertNull(auth.getRegistrationCode(result));
			RegToken token = (RegToken)await(result).value;
			assertEquals(i == 0 ? "ABC123" : "DEF456", token.code);
			RecordedRequest request = requestsTo("/reggie/").get(i);
			assertEquals("POST", request.getMethod());
			String body = request.getBody().readUtf8();
			assertTrue(body, body.contains(ttls[i]) && body.contains("deviceId=device1") && body.contains("registrationURL=http%3A%2F%2Factivate.example"));
			if(i == 0)
			{
				assertEquals(1000, token.expiration);
				assertEquals("http://activate.example", token.url);
				String header = request.getHeader("Authorization");
				// Everything before ", signature=" is the signed text. The request_uri in it keeps
				// the unresolved ${REQUESTOR_ID} template.
				String signed = header.substring(0, header.indexOf(", signature="));
				assertTrue(signed, signed.startsWith("GET requestor_id=REQ, nonce=") && signed.contains("signature_method=HMAC-SHA1")
					&& signed.contains("request_uri=/reggie/v1/${REQUESTOR_ID}/regcode") && signed.endsWith("public_key=public"));
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec("private".getBytes("UTF-8"), "HmacSHA1"));
				// Recomputes the HMAC-SHA1 of the signed text with the private key. The offset 12
				// is the length of ", signature=" (2 + 10).
				assertEquals(Base64.encodeToString(mac.doFinal(signed.getBytes("UTF-8")), Base64.NO_WRAP), header.substring(signed.length() + 12));
			}
		}
		Result failed = new Result();
		// This call gets the third answer, the 400, which now repeats.
		auth.getRegistrationCode(failed);
		assertEquals(400, ((ServiceException)await(failed).error).getCode());
	}

	@Test
	public void checkAuthNStatusAndTheProviderList() throws Exception
	{
		configure();
		Result result = new Result();
		auth.checkAuthNStatus(result);
		// No answer is registered for the authn path, so the dispatcher's 404 surfaces as a
		// ServiceException and the state stays unauthenticated.
		assertEquals(404, ((ServiceException)await(result).error).getCode());
		assertEquals(AuthState.AUTHN_STATE.UNAUTHENTICATED, auth.retrieveStatus().getAuthenticationState());
		assertNull(auth.getSelectedProvider());

		answer("/mvpd/config.json", json(200, MANIFEST));
		Result manifest = new Result();
		auth.getMvpdConfig(manifest);
		assertTrue(await(manifest).value != null);
		RecordedRequest request = requestsTo("/mvpd/").get(0);
		assertEquals("/mvpd/config.json?deviceType=tv&osID=android&propertyName=prop", request.getPath());
		// The provider list is fetched with query parameters taken from config and without an
		// Authorization header.
		assertNull(request.getHeader("Authorization"));

		assertEquals("mvpdA", signIn("mvpdA").mvpd);
		assertEquals(AuthState.AUTHN_STATE.AUTHENTICATED, auth.retrieveStatus().getAuthenticationState());
		assertEquals("mvpdA", auth.getMvpd());
		assertEquals("a.png", auth.getSelectedProvider().getPickerImage(false).getUrl());

		String[] mvpds = {"mvpdDark", "mvpdGone"};
		for(int i = 0; i < mvpds.length; i++)
		{
			answer("/api/v1/logout", new MockResponse().setResponseCode(204));
			// mvpdDark is in its dark phase and mvpdGone is not in the list. Both sign-ins are
			// expected to give null and to send a logout.
			assertNull(signIn(mvpds[i]));
			waitForLogout(i + 1);
		}

		answer("/mvpd/config.json", json(500, ""));
		Result failed = new Result();
		auth.getMvpdConfig(failed);
		assertTrue(await(failed).error != null);
		// After the list fetch fails with a 500, the same unlisted mvpd is expected to be
		// accepted, with no provider selected.
		assertEquals("mvpdGone", signIn("mvpdGone").mvpd);
		assertNull(auth.getSelectedProvider());
	}

	@Test
	public void pollUntilSignedIn() throws Exception
	{
		configure();
		answer("/api/v1/tokens/authn", json(404, ""));
		// The 404 answers mean the user is not signed in yet, so polling keeps going and the state
		// is AUTHENTICATING.
		assertNull(auth.startAuthNPoll(new Result()));
		awaitPollScheduled();
		assertEquals(AuthState.AUTHN_STATE.AUTHENTICATING, auth.retrieveStatus().getAuthenticationState());
		auth.stopAuthNPoll();
		// Five seconds of looper time would cover several 1000 ms intervals. Seeing only one
		// request still means stopAuthNPoll removed the pending poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, requestsTo("/api/v1/tokens/authn").size());

		// checkAuthN restarts the poll, which sends the second request at once.
		assertNull(auth.checkAuthN());
		awaitPollScheduled();
		assertEquals(2, requestsTo("/api/v1/tokens/authn").size());
		answer("/api/v1/tokens/authn", json(200, "{\"mvpd\": \"mvpdA\", \"expires\": " + (System.currentTimeMillis() + 3600000) + "}"));
		// Advancing one interval runs the next poll, which now gets the 200 and raises the event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		long end = System.currentTimeMillis() + 10000;
		while(events.isEmpty() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(events.get(0).authenticated);
		assertEquals("mvpdA", events.get(0).token.mvpd);
		assertEquals(AuthState.AUTHN_STATE.AUTHENTICATED, auth.retrieveStatus().getAuthenticationState());

		answer("/api/v1/tokens/authn", json(410, ""));
		Result gone = new Result();
		// A 410 is expected to fail the call and also to raise an event with authenticated set to
		// false.
		auth.checkAuthNStatus(gone);
		assertEquals(410, ((ServiceException)await(gone).error).getCode());
		assertFalse(events.get(1).authenticated);
		assertEquals(AuthState.AUTHN_STATE.UNAUTHENTICATED, auth.retrieveStatus().getAuthenticationState());
	}

	private void awaitPollScheduled() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		// A task due now may be the answer's dispatch, not yet run; only a later one is the poll.
		while(!pollScheduled() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(pollScheduled());
	}

	private static boolean pollScheduled()
	{
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
	}

	@Test
	public void mediaTokenAndTokenizedUrl() throws Exception
	{
		configure();
		signIn("mvpdA");
		answer("/api/v1/authorize", json(200, "{\"resource\": \"res\"}"));
		// serializedToken is sent Base64-encoded and is expected back decoded.
		answer("/api/v1/tokens/media", json(200, "{\"mvpdId\": \"mvpdA\", \"resource\": \"res\", \"serializedToken\": \""
			+ Base64.encodeToString("<token>res</token>".getBytes("UTF-8"), Base64.NO_WRAP) + "\"}"));
		Result media = new Result();
		assertNull(auth.getMediaToken("res", media));
		MediaToken token = (MediaToken)await(media).value;
		assertEquals("<token>res</token>", token.serializedToken);
		assertEquals("mvpdA", token.mvpd);
		assertTrue(requestsTo("/api/v1/authorize").get(0).getPath().contains("resource=res"));

		answer("/token", json(200, "<auth><token>tok1</token></auth>"));
		Result url = new Result();
		assertNull(auth.getTokenizedUrl("http://video.example/dir/clip.m3u8", "res", url));
		assertEquals("http://video.example/dir/clip.m3u8?hdnts=tok1", await(url).value);
		String query = URLDecoder.decode(requestsTo("/token").get(0).getPath(), "UTF-8");
		assertTrue(query, query.contains("accessToken=<token>res</token>&accessTokenType=Adobe&path=/dir/*&mvpd=mvpdA"));

		answer("/token", json(200, "<auth><error><code>E42</code><msg>expired</msg></error></auth>"));
		Result error = new Result();
		auth.getTokenizedUrl("http://video.example/dir/clip.m3u8", "res", error);
		// An error element is expected to become a failure whose message ends with the code and
		// msg joined by colons.
		assertTrue(await(error).error.getMessage().endsWith(":E42:expired"));

		answer("/token", json(200, "<other/>"));
		Result noAuth = new Result();
		auth.getTokenizedUrl("http://video.example/dir/clip.m3u8", "res", noAuth);
		// A root element other than auth is expected to fail as well.
		assertTrue(await(noAuth).error != null);

		answer("/token", json(200, "<auth><token>tok2</token></auth>"));
		Result queried = new Result();
		auth.getTokenizedUrl("http://video.example/dir/clip.m3u8?start=5", "res", queried);
		// A URL that already has a query gets hdnts joined with & instead of ?.
		assertEquals("http://video.example/dir/clip.m3u8?start=5&hdnts=tok2", await(queried).value);

		answer("/api/v1/authorize", json(403, ""));
		// A 403 from authorize fails getMediaToken with that code, even after the earlier success.
		Result denied = new Result();
		auth.getMediaToken("res", denied);
		assertEquals(403, ((ServiceException)await(denied).error).getCode());
	}

	@Test
	public void logout() throws Exception
	{
		configure();
		signIn("mvpdA");
		answer("/api/v1/logout", new MockResponse().setResponseCode(204));
		Result result = new Result();
		assertNull(auth.logout(result));
		await(result);
		// Logout is sent as a DELETE carrying deviceId in the query, and the last event reports
		// the user as signed out.
		assertEquals("DELETE", requestsTo("/api/v1/logout").get(0).getMethod());
		assertTrue(requestsTo("/api/v1/logout").get(0).getPath().contains("deviceId=device1"));
		assertFalse(events.get(events.size() - 1).authenticated);
		assertEquals(AuthState.AUTHN_STATE.UNAUTHENTICATED, auth.retrieveStatus().getAuthenticationState());
	}
}
