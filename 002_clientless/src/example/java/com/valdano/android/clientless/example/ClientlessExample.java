package com.valdano.android.clientless.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.squareup.otto.Subscribe;
import com.valdano.android.aspen.Aspen;
import com.valdano.android.aspen.AspenCallback;
import com.valdano.android.aspen.AspenConstants;
import com.valdano.android.aspen.AspenInitConfig;
import com.valdano.android.clientless.adobe.pass.config.AdobePassConfig;
import com.valdano.android.clientless.adobe.pass.config.AdobePassConfigDecoder;
import com.valdano.android.clientless.adobe.pass.data.AuthNToken;
import com.valdano.android.clientless.adobe.pass.data.MediaToken;
import com.valdano.android.clientless.adobe.pass.data.RegToken;
import com.valdano.android.clientless.adobe.pass.events.AuthNChangedEvent;
import com.valdano.android.clientless.auth.Authentication;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.providers.data.ProviderManifest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How an app uses both libraries, against stubs/StandIn.java (see the README). Robolectric is the
 * Android host here, so the example idles the main looper while it waits for an answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientlessExample
{
	/**
	 * The server address comes from the "standin" system property, defaulting to port 8099 on the
	 * local host.
	 */
	private static final String SERVER = System.getProperty("standin", "http://127.0.0.1:8099");

	/**
	 * Written by onAuthNChanged and polled by waitFor; it stays null until the first event
	 * arrives.
	 */
	private AuthNChangedEvent authNEvent;

	/** Waits for one answer and prints it. */
	private static class Answer extends AsyncDataHandler
	{
		private final String name;
		private Object value;
		/**
		 * Both hooks set done, so after a failure await returns with value still null.
		 */
		private volatile boolean done;

		Answer(String name)
		{
			this.name = name;
		}

		@Override
		public void onSucceeded(Object value)
		{
			this.value = value;
			done = true;
		}

		@Override
		public void onFailed(Throwable error)
		{
			System.out.println(name + " failed: " + error);
			done = true;
		}

		Object await() throws Exception
		{
			waitFor(new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return done;
				}
			});
			return value;
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Gives up after 30 seconds; each round idles the main looper by 100 ms so posted
		// deliveries run, then sleeps 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while(!condition.call())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("no answer from " + SERVER);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	@Subscribe
	public void onAuthNChanged(AuthNChangedEvent event)
	{
		authNEvent = event;
	}

	@Test
	public void run() throws Throwable
	{
		Context context = RuntimeEnvironment.getApplication();

		// 1. An Aspen session of the app's own
		AspenConstants.BASE_URL = SERVER + "/aspen/config/";
		// started[0] marks that the callback ran and started[1] holds its result; an array lets
		// the anonymous class write them.
		final boolean[] started = new boolean[2];
		Aspen.initialize(context, new AspenInitConfig("exampleApp", "1.0", "example", "qa", AspenConstants.PLATFORM), new AspenCallback()
		{
			@Override
			public void onAspenInitialized(boolean isInitialized)
			{
				started[1] = isInitialized;
				started[0] = true;
			}
		});
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return started[0];
			}
		});
		Aspen.getInstance().sendEvent("exampleApp", "appLaunch", Collections.<String, Object>singletonMap("screen", "home"));
		System.out.println("Aspen session started: " + started[1] + ", session id " + Aspen.getInstance().getSessionId("exampleApp"));

		// 2. Configure the clientless library
		AdobePassConfig config = new AdobePassConfigDecoder().decode(new JSONObject()
			.put("server", SERVER)
			.put("requestor", "EXAMPLE")
			.put("registrationURL", SERVER + "/activate")
			.put("mvpdConfigUrl", SERVER + "/mvpd/config.json")
			.put("tokenServiceUrl", SERVER + "/token")
			.put("authNPollInterval", 2000));
		// Keys and device values are set directly on the decoded config, not through the JSON.
		config.privateKey = "example-private-key";
		config.publicKey = "example-public-key";
		config.deviceID = "example-device";
		config.deviceType = "tv";
		config.osID = "android";
		config.propertyName = "example";
		config.appID = "example-app";
		Authentication auth = Authentication.getInstance();
		// configure returns null on success, so any non-null result is printed as failed.
		System.out.println("configure: " + (auth.configure(context, config) == null ? "ok" : "failed"));
		// Registers this object so that its @Subscribe method receives AuthNChangedEvent.
		auth.addListener(this);

		// 3. Provider list, registration code, sign-in on a second screen
		Answer providers = new Answer("provider list");
		auth.getMvpdConfig(providers);
		System.out.println("providers: " + ((ProviderManifest)providers.await()).providers.size());

		Answer registration = new Answer("registration code");
		auth.getRegistrationCode(registration);
		RegToken regToken = (RegToken)registration.await();
		System.out.println("registration code: " + regToken.code + " (enter it at " + regToken.url + ")");

		// The poll's Answer is never awaited; completion is observed through AuthNChangedEvent
		// instead.
		auth.startAuthNPoll(new Answer("poll"));
		// Opening this URL plays the part of the user entering the code on another device, with
		// ExampleCable chosen as the provider.
		String activateUrl = SERVER + "/activate?code=" + regToken.code + "&mvpd=ExampleCable";
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(activateUrl).openStream(), "UTF-8")))
		{
			System.out.println("second screen: " + reader.readLine());
		}
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return authNEvent != null;
			}
		});
		System.out.println("AuthNChangedEvent: authenticated=" + authNEvent.authenticated + ", mvpd " + authNEvent.token.mvpd);

		// 4. Status, provider, media token, tokenized URL, logout
		Answer status = new Answer("authentication status");
		auth.checkAuthNStatus(status);
		AuthNToken authNToken = (AuthNToken)status.await();
		System.out.println("authentication status: user " + authNToken.userID + ", state " + auth.retrieveStatus().getAuthenticationState());
		System.out.println("selected provider: " + auth.getMvpd());

		Answer media = new Answer("media token");
		auth.getMediaToken("exampleResource", media);
		System.out.println("media token: " + ((MediaToken)media.await()).serializedToken);

		Answer tokenized = new Answer("tokenized URL");
		auth.getTokenizedUrl("http://video.example/vod/clip/master.m3u8", "exampleResource", tokenized);
		System.out.println("tokenized URL: " + tokenized.await());

		Answer logout = new Answer("logout");
		auth.logout(logout);
		// Only waits for completion; the print after it reads authNEvent and the state again to
		// show their values after logout.
		logout.await();
		System.out.println("logged out: AuthNChangedEvent authenticated=" + authNEvent.authenticated + ", state " + auth.retrieveStatus().getAuthenticationState());
	}
}
