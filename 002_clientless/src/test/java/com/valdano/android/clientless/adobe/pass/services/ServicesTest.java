/*
 * Runs each clientless service class once against a MockWebServer started fresh for each test, or
 * in one case against an interceptor that never touches the network. Each test queues responses,
 * calls get with params and an AuthenticationTest.Result, and blocks in that class's await until
 * the handler is called. It then checks the decoded value, or the ServiceException's HTTP code,
 * and the request the service sent. Responses queued with enqueue are served in order, one per
 * request.
 */
package com.valdano.android.clientless.adobe.pass.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valdano.android.clientless.auth.AuthenticationTest.await;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.valdano.android.clientless.adobe.pass.data.AuthZToken;
import com.valdano.android.clientless.adobe.pass.data.RegToken;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;
import com.valdano.android.clientless.adobe.pass.services.params.CheckAuthNParams;
import com.valdano.android.clientless.adobe.pass.services.params.ClearRegTokenParams;
import com.valdano.android.clientless.adobe.pass.services.params.GetAuthZTokenParams;
import com.valdano.android.clientless.adobe.pass.services.params.GetRegTokenParams;
import com.valdano.android.clientless.adobe.pass.services.params.GetUserMetadataParams;
import com.valdano.android.clientless.adobe.pass.services.utils.AuthHeaderFactory;
import com.valdano.android.clientless.auth.AuthenticationTest.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	private MockWebServer server;
	private final OkHttpClient client = new OkHttpClient();
	/**
	 * Uses the same requestor and key strings as AuthenticationTest's config, so the signed header
	 * begins with requestor_id=REQ.
	 */
	private final AuthHeaderFactory factory = new AuthHeaderFactory("REQ", "private", "public");

	@Before
	public void setUp() throws Exception
	{
		server = new MockWebServer();
		server.start();
	}

	@After
	public void tearDown() throws Exception
	{
		server.shutdown();
	}

	private String url(String path)
	{
		// Gives an absolute URL on the server's local port, so each service gets a full endpoint
		// rather than a bare path.
		return server.url(path).toString();
	}

	private RecordedRequest request() throws InterruptedException
	{
		// takeRequest blocks until the next recorded request arrives. The header begins with GET
		// even for the DELETE that ClearRegTokenService sends, so that word does not follow the
		// request's method.
		RecordedRequest request = server.takeRequest();
		assertTrue(request.getHeader("Authorization").startsWith("GET requestor_id=REQ"));
		return request;
	}

	@Test
	public void clearRegToken() throws Exception
	{
		server.enqueue(new MockResponse().setResponseCode(204));
		server.enqueue(new MockResponse().setResponseCode(404));
		// Both placeholders in the template are filled from params, giving
		// /reggie/v1/REQ/regcode/ABC123.
		ClearRegTokenService service = new ClearRegTokenService(client, url("/") + "reggie/v1/${REQUESTOR_ID}/regcode/${REGISTRATION_CODE}", factory);
		ClearRegTokenParams params = new ClearRegTokenParams();
		params.requestor = "REQ";
		params.code = "ABC123";
		Result result = new Result();
		service.get(params, result);
		// The 204 has no body, so the success value is an empty string. The second call gets the
		// queued 404 as a ServiceException carrying that code.
		assertEquals("", await(result).value);
		RecordedRequest request = request();
		assertEquals("DELETE", request.getMethod());
		assertEquals("/reggie/v1/REQ/regcode/ABC123", request.getPath());

		Result unknown = new Result();
		service.get(params, unknown);
		assertEquals(404, ((ServiceException)await(unknown).error).getCode());
	}

	@Test
	public void getUserMetadata() throws Exception
	{
		server.enqueue(new MockResponse().setBody("{\"userId\": \"u1\"}"));
		GetUserMetadataParams params = new GetUserMetadataParams();
		params.requestor = "REQ";
		params.deviceID = "device1";
		params.deviceUser = "user";
		params.appID = "app";
		Result result = new Result();
		new GetUserMetadataService(client, url("/api/v1/tokens/usermetadata"), factory).get(params, result);
		// The body is passed on as raw text, not parsed.
		assertEquals("{\"userId\": \"u1\"}", await(result).value);
		// Params go into the query in this order, with deviceID sent as deviceId and appID as
		// appId.
		assertEquals("/api/v1/tokens/usermetadata?requestor=REQ&deviceId=device1&deviceUser=user&appId=app", request().getPath());
	}

	@Test
	public void checkAuthN() throws Exception
	{
		server.enqueue(new MockResponse().setResponseCode(200));
		server.enqueue(new MockResponse().setResponseCode(403));
		CheckAuthNService service = new CheckAuthNService(client, url("/api/v1/checkauthn"), factory);
		CheckAuthNParams params = new CheckAuthNParams();
		params.requestor = "REQ";
		Result result = new Result();
		service.get(params, result);
		// A 200 with no body succeeds with an empty string, and the following 403 fails with its
		// code.
		assertEquals("", await(result).value);
		assertEquals("/api/v1/checkauthn?requestor=REQ", request().getPath());

		Result denied = new Result();
		service.get(params, denied);
		assertEquals(403, ((ServiceException)await(denied).error).getCode());
	}

	@Test
	public void getAuthZToken() throws Exception
	{
		server.enqueue(new MockResponse().setBody("{\"resource\": \"res\", \"requestor\": \"REQ\", \"mvpd\": \"mvpdA\", \"expires\": 5}"));
		GetAuthZTokenParams params = new GetAuthZTokenParams();
		params.requestor = "REQ";
		params.resource = "res";
		Result result = new Result();
		new GetAuthZTokenService(client, url("/api/v1/tokens/authz"), factory).get(params, result);
		AuthZToken token = (AuthZToken)await(result).value;
		assertEquals("res", token.resource);
		assertEquals("mvpdA", token.mvpd);
		// The JSON expires field is decoded into expiration.
		assertEquals(5, token.expiration);
		assertEquals("/api/v1/tokens/authz?requestor=REQ&resource=res", request().getPath());
	}

	@Test
	public void getRegTokenDefaultUrl() throws Exception
	{
		// A one-element array lets the anonymous interceptor hand back the request it saw.
		final Request[] sent = new Request[1];
		OkHttpClient offline = new OkHttpClient();
		offline.interceptors().add(new Interceptor()
		{
			@Override
			public Response intercept(Chain chain)
			{
				sent[0] = chain.request();
				// The interceptor answers with a 201 itself, so nothing goes out and the default
				// host needs no network.
				return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(201)
					.body(ResponseBody.create(MediaType.parse("application/json"), "{\"code\": \"ABC123\", \"info\": {}}")).build();
			}
		});
		GetRegTokenParams params = new GetRegTokenParams();
		params.requestor = "REQ";
		Result result = new Result();
		// Built with only a client, the service falls back to its built-in default server and
		// path. The header factory is set before get so the request can be signed.
		GetRegTokenService service = new GetRegTokenService(offline);
		service.setAuthHeaderFactory(factory);
		service.get(params, result);
		await(result);
		// ${REQUESTOR_ID} in the default path is replaced by params.requestor.
		assertEquals("https://api.auth.adobe.com/reggie/v1/REQ/regcode", sent[0].urlString());
		assertEquals("ABC123", ((RegToken)result.value).code);
	}
}
