package com.valdano.android.aspen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Aspen facilitates sending metrics and other data points for QoS analysis.
 * Initialization is handled by calling initialize with a {@link AspenInitConfig} object
 * A server call is made to retrieve the configuration file with endpoints to use and other setup data
 * Once a session hello is performed
 * if successful events can be sent via the sendEvent method
 */
public class Aspen
{
	/**
	 * Static and shared by every app; each initialize call replaces it. AspenApp.sayHello reads it
	 * to report the device type.
	 */
	public static Context context;
	
	private static final String TAG = "Aspen";
	private static final String VERSION = "1.2.0.0";

	private static Aspen _instance = null;
	/**
	 * Set only by initialize. isConnected reads it, so no app may post or say hello before
	 * initialize has run.
	 */
	private static ConnectivityManager connectivityManager;

	/**
	 * This is a Map <String, {@link AspenApp}> where the key is the applicationName
	 * passed during initialization and the value is the {@link AspenApp} instance
	 */
	private Map<String, AspenApp> appMap;
	
	private Aspen()
	{
		Log.v(TAG, "version: " + VERSION);
		// A concurrent map, because initialize may add apps while other threads read them through
		// the event and getter calls.
		appMap = new ConcurrentHashMap<String, AspenApp>();
	}

	/**
	 * Returns a singleton instance of {@link Aspen}
	 */
	public synchronized static Aspen getInstance()
	{
		if(_instance == null)
		{
			_instance = new Aspen();
		}

		return _instance;
	}
	
	/**
	 * Initializes an {@link Aspen} session using the passed {@link AspenInitConfig}
	 */
	public static void initialize(Context parentContext, AspenInitConfig initConfig)
	{
		initialize(parentContext, initConfig, null);
	}

	/**
	 * Initializes an {@link Aspen} session using the passed {@link AspenInitConfig}
	 * @param parentContext - context to use inside Aspen
	 * @param initConfig - The {@link AspenInitConfig} object with data to initialize the session with
	 * @param callback - {@link AspenCallback} optional callback to listen to session initialization progress on
	 */
	public static void initialize(Context parentContext, AspenInitConfig initConfig, AspenCallback callback)
	{
		context = parentContext;

		// Looked up through the application context instead of the passed context.
		connectivityManager = (ConnectivityManager)parentContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(initConfig != null)
		{
			String appName = initConfig.getAppName();
			
			// The app name is the map key, so without one there is nothing to register and the
			// call does nothing.
			if(appName != null)
			{
				AspenApp app = new AspenApp(initConfig, callback);
				// A second initialize with the same appName replaces the earlier app. Constructing
				// the AspenApp already starts its config download.
				getInstance().appMap.put(appName, app);
			}
		}
	}

	/**
	 * Sends an Aspen event for the application with appName configured during init
	 * @param appName - the appName to send the event for which was a key used during init
	 * @param eventType - the eventType
	 * @param data - the data object containing all the event data
	 * @return void
	 */
	public void sendEvent(String appName, String eventType, JSONObject data)
	{
		AspenEvent event = new AspenEvent();
		event.setEventType(eventType);
		JSONObject aspenJson = new JSONObject();
		
		try
		{
			// The caller's object is changed in place: applicationName and a local-clock timestamp
			// overwrite any keys of the same names. The server clock offset is added later, at
			// post time.
			data.put(AspenConstants.POST_PARAM_NAME_APPLICATION_NAME, appName);
			data.put(AspenConstants.POST_PARAM_NAME_TIMESTAMP, System.currentTimeMillis());
			aspenJson.put(AspenConstants.POST_PARAM_NAME_EVENT_TYPE, eventType);
			aspenJson.put(AspenConstants.POST_PARAM_NAME_EVENT_DATA, data);
			event.setEventData(aspenJson);
			
			putEvent(appName, event);
		}
		catch(Exception e)
		{
			// Failures are logged and never thrown to the caller.
			Log.e(TAG, "[sendEvent] failed prepping event with exception:", e);
		}
	}

	/**
	 * Sends an Aspen event for the application with appName configured during init
	 * @param appName - the appName to send the event for which was a key used during init
	 * @param eventType - the eventType
	 * @param eventParams - the Map containing all the event key/value params
	 * @return void
	 */
	public void sendEvent(String appName, String eventType, Map<String, Object> eventParams)
	{
		if(eventParams == null)
		{
			// A null map becomes an empty one, so the event still carries its name and timestamp.
			eventParams = new HashMap<String, Object>();
		}
		
		JSONObject data = new JSONObject(eventParams);
		
		sendEvent(appName, eventType, data);
	}
	
	/**
	 * Sends an Aspen event for the application with appName configured during init
	 * @param appName - the appName to send the event for which was a key used during init
	 * @param event - the {@link AspenEvent} event to send
	 * @return Nothing
	 */
	public void putEvent(String appName, AspenEvent event)
	{
		// Events for an app that was never initialized are dropped with only a warning.
		if(!appMap.containsKey(appName))
		{
			Log.w(TAG, "[putEvent] no session has been created appName=" + appName);
			return;
		}
		
		AspenApp app = appMap.get(appName);
		app.addEvent(event);
	}

	/**
	 * The sessionId used for communication with Aspen for the application with appName configured during init
	 * @param appName - the appName to use Aspen hello with which was a key used during init
	 * @return sessionId - the string form of the Aspen sessionId for the app with the appName use
	 */
	public String getSessionId(String appName)
	{
		// Empty for an unknown app. A known app returns null until its hello succeeds.
		String sessionId = "";
		
		if(appMap.containsKey(appName))
		{
			sessionId = appMap.get(appName).getSessionId();
		}
		
		return sessionId;
	}

	/**
	 * Indicates whether the application with appName configured during init has been throttled
	 * @param appName - the appName to check if we are throttled or not which was a key used during
	 * @return isThrottled - a boolean indication of whether we are throttled or not, true if throttled
	 */
	public boolean isThrottled(String appName)
	{
		// An unknown app counts as throttled, so callers that check this will not send for it.
		boolean isThrottled = true;
		
		if(appMap.containsKey(appName))
		{
			isThrottled = appMap.get(appName).getIsThrottled();
		}
		
		return isThrottled;
	}
	
	/**
	 * Get progress report interval (in seconds) for the given application
	 * @param appName - the appName to fetch the content progress report interval 
	 */
	public int getProgressReportInterval(String appName)
	{
        // Both branches give 20 unless the config overrides it, because AspenConfig uses the same
        // default.
        int interval = AspenConstants.DEFAULT_PROGRESS_REPORT_INTERVAL;
		
		if(appMap.containsKey(appName))
		{
			AspenApp app = appMap.get(appName);
			interval = app.getAspenConfig().progressReportInterval;
		}
		
		return interval;
	}
	
	/**
	 * Get ad progress report interval (in seconds) for the given application
	 * @param appName - the appName to fetch the ad progress report interval 
	 */
	public int getAdProgressReportInterval(String appName)
	{
        // An unknown app falls back to the content default, since no separate ad default exists.
        int interval = AspenConstants.DEFAULT_PROGRESS_REPORT_INTERVAL;
		
		if(appMap.containsKey(appName))
		{
			AspenApp app = appMap.get(appName);
			interval = app.getAspenConfig().adProgressReportInterval;
		}
		
		return interval;
	}

	public static boolean isConnected()
	{
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return (network != null && network.isConnected());
	}
}
