/*
 * A lazily created singleton that starts one Aspen session for the plugin and forwards the
 * plugin's events under a fixed app name.
 */
package com.valdano.android.clientless.auth;

import android.content.Context;

import com.valdano.android.aspen.Aspen;
import com.valdano.android.aspen.AspenConstants;
import com.valdano.android.aspen.AspenInitConfig;

import java.util.Map;

/**
 * Logs the plugin's events to Aspen under the app name "clientless".
 */
public class AuthAspenLogger
{
	private static final String APP_NAME = "clientless";

	private static AuthAspenLogger instance;

	/**
	 * Synchronized, so that two threads calling it first cannot create two instances.
	 */
	public static synchronized AuthAspenLogger getInstance()
	{
		if (instance == null)
		{
			instance = new AuthAspenLogger();
		}

		return instance;
	}

	/**
	 * Starts the Aspen session, with the config's "default" section.
	 */
	public void initialize(Context context, String propertyName)
	{
		// Reports Authentication.VERSION as the app version, so the session carries the plugin's
		// version rather than the host app's.
		Aspen.initialize(context, new AspenInitConfig(APP_NAME, Authentication.VERSION, propertyName, null, AspenConstants.PLATFORM));
	}

	/**
	 * Sends the event; params may be null. Aspen drops it while no session has been started.
	 */
	public void postAspenEventItem(String eventType, Map<String, Object> params)
	{
		Aspen.getInstance().sendEvent(APP_NAME, eventType, params);
	}
}
