package com.valdano.android.aspen;

import android.os.Build;
import android.util.Log;

import com.valdano.android.aspen.utils.NetworkClient;
import com.valdano.android.aspen.utils.NetworkClientCallback;
import com.valdano.android.aspen.utils.SystemUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One app's session. The constructor downloads the config, which triggers the hello. A successful
 * hello starts a daemon thread that posts queued events in batches.
 */
public class AspenApp
{
	private final String TAG = "AspenApp";

	public enum InitializationStatus
	{
		INITIALIZING,
		INITIALIZED,
		FAILED
	}

	public enum HelloStatusCode
	{	
		SUCCESS,
		FAILED_THROTTLED,
		FAILED
	}
	
	private String appName;
	private String appVersion;
	private String environment;
	private String platform;

	private String propertyName;

	private String sessionId;
	private boolean isThrottled;
	private long timeStampOffset;
	private int aspenFailureCount;

	private NetworkClient client;
	private List<AspenEvent> events;	
	private Thread postEventsThread;

	private AspenCallback callback;
	private InitializationStatus initStatus;

	private AspenConfig aspenConfig;

	public AspenApp(AspenInitConfig initConfig, AspenCallback callback)
	{
		client = new NetworkClient();

		appName = initConfig.getAppName();
		appVersion = initConfig.getAppVersion();
		propertyName = initConfig.getPropertyName();
		environment = initConfig.getConfigContext();
		platform = initConfig.getPlatform();
		this.callback = callback;

		initStatus = InitializationStatus.INITIALIZING;
		isThrottled = false;

		// Caller threads add events while the posting thread reads and removes them, so the list
		// is synchronized.
		events = Collections.synchronizedList(new ArrayList<AspenEvent>());

		aspenConfig = new AspenConfig(appName);
		
		loadConfig();
	}

	private void loadConfig()
	{
		// For example, appName "news" and property "web" give BASE_URL +
		// "news/web/aspenanalytics.json".
		String configURL = AspenConstants.BASE_URL + appName + "/" + propertyName + "/" + AspenConstants.CONFIG_FILE;
		Log.v(TAG, "[loadConfig] configUrl:" + configURL);

		client.get(configURL, new NetworkClientCallback()
		{
			@Override
			public void onSuccess(String content)
			{
				Log.v(TAG, "[loadConfig] success");

				try
				{
					// Convert the jsonp response into a JSONObject
					content = content.substring(content.indexOf("(") + 1);
					// The response is JSONP: keep the text between the first "(" and the last ")".
					// For example, cb({"default":{...}}) becomes {"default":{...}}.
					content = content.substring(0, content.lastIndexOf(")"));
					JSONTokener tokener = new JSONTokener(content);
					JSONObject json = (JSONObject)tokener.nextValue();

					// Get the default object from the returned JSON
					JSONObject configJson = json.getJSONObject("default");

					// An environment without an override section keeps the default values.
					if(environment != null)
					{
						// Get the corresponding context, if available, from the returned JSON
						JSONObject contextOverrides = json.optJSONObject(environment);

						// Override the values inside the default JSON
						if(contextOverrides != null)
						{
							// Environment keys replace the default ones one by one; keys it lacks
							// keep their default values.
							Iterator<String> it = contextOverrides.keys();
							while(it.hasNext())
							{
								String key = it.next();
								configJson.put(key, contextOverrides.get(key));
							}
						}
					}

					// Save the config information to the aspen object
					aspenConfig.configJson = configJson;
					// These keys are required; a missing one fails the config. The keys below are
					// optional and keep the AspenConfig defaults.
					aspenConfig.enabled = configJson.getBoolean("enabled");
					aspenConfig.helloApi = configJson.getString("helloApi");
					aspenConfig.servicesUrl = configJson.getString("servicesUrl");
					aspenConfig.batchApi = configJson.getString("batchApi");
					aspenConfig.batchMode = configJson.getString("batchMode");
					aspenConfig.batchModeAmount = configJson.getInt("batchModeAmount");

					if(configJson.has("progressReportInterval"))
					{
						aspenConfig.progressReportInterval = configJson.getInt("progressReportInterval");
					}

					if(configJson.has("adProgressReportInterval"))
					{
						aspenConfig.adProgressReportInterval = configJson.getInt("adProgressReportInterval");
					}

					if(configJson.has("aspenFailureCount"))
					{
						aspenConfig.aspenFailureCount = configJson.getInt("aspenFailureCount");
					}

					if(configJson.has("propertyName"))
					{
						// A config-supplied property name replaces the one from init and is the
						// one sent in the hello.
						propertyName = configJson.getString("propertyName");
					}

					Log.v(TAG, "[loadConfig] config parsed | enabled=" + aspenConfig.enabled);
					onConfigRequested(true);
				}
				catch(JSONException | IndexOutOfBoundsException e)
				{
					Log.e(TAG, "[loadConfig] config parse failure:", e);
					onConfigRequested(false);
				}
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
				Log.v(TAG, "[loadConfig] failure:" + error);
				onConfigRequested(false);
			}
		});
	}

	private void onConfigRequested(boolean isSuccessful)
	{
		if(isSuccessful)
		{
			sayHello();
		}
		else
		{
			// Since enabled stays false, later events are dropped.
			initStatus = InitializationStatus.FAILED;

			if(callback != null)
			{
				callback.onAspenInitialized(false);
			}
		}
	}

	public void onHello(HelloStatusCode resultCode)
	{
		// Set even when the hello is throttled. From here addEvent filters by the enabled,
		// initialized and throttled flags instead of queuing, so after a failed hello, which
		// starts no posting thread, events are dropped.
		initStatus = (resultCode == HelloStatusCode.FAILED) ? InitializationStatus.FAILED : InitializationStatus.INITIALIZED;

		if(resultCode == HelloStatusCode.SUCCESS)
		{
			// At most one posting thread per app, even if onHello runs again.
			if(postEventsThread == null)
			{
				postEventsThread = new Thread(postEventsRunnable);
				postEventsThread.setDaemon(true);
				postEventsThread.start();
			}

			// Send off the config details so we have a record in ASPEN
			try
			{
				JSONObject aspenJson = new JSONObject();
				aspenJson.put(AspenConstants.POST_PARAM_NAME_EVENT_TYPE, AspenConstants.POST_PARAM_VALUE_CONFIG_DETAILS);
				// This is the stored config object itself, so the timestamp is added to it too.
				JSONObject data = aspenConfig.configJson;
				data.put(AspenConstants.POST_PARAM_NAME_TIMESTAMP, System.currentTimeMillis());
				aspenJson.put(AspenConstants.POST_PARAM_NAME_EVENT_DATA, data);

				AspenEvent event = new AspenEvent();
				event.setEventType(AspenConstants.POST_PARAM_VALUE_CONFIG_DETAILS);
				event.setEventData(aspenJson);

				// Added after the status became INITIALIZED, so it passes through addEvent's
				// enabled and throttled checks.
				addEvent(event);
			}
			catch(JSONException e)
			{

			}

			if(callback != null)
			{
				callback.onAspenInitialized(true);
			}
		}
		else
		{
			if(callback != null)
			{
				callback.onAspenInitialized(false);
			}
		}
	}

	public void sayHello()
	{
		// When disabled, offline, or on any exception building the request, the hello fails
		// without a network call.
		if(aspenConfig.enabled && Aspen.isConnected())
		{
			try
			{
				JSONObject postJSONObject = new JSONObject();
				String postUrl = aspenConfig.servicesUrl + aspenConfig.helloApi;

				postJSONObject.put(AspenConstants.POST_PARAM_NAME_PROPERTY_NAME, propertyName);
				postJSONObject.put(AspenConstants.POST_PARAM_NAME_APPLICATION_NAME, appName);
				postJSONObject.put(AspenConstants.POST_PARAM_NAME_APPLICATION_VERSION, appVersion);
				postJSONObject.put(AspenConstants.POST_PARAM_NAME_PLATFORM_NAME, platform);
				postJSONObject.put(AspenConstants.POST_PARAM_NAME_PLATFORM_VERSION, Build.VERSION.RELEASE);
				postJSONObject.put(AspenConstants.POST_PARAM_NAME_DEVICE_TYPE, SystemUtils.getDeviceType(Aspen.context));
				postJSONObject.put(AspenConstants.POST_PARAM_NAME_DEVICE_MODEL, Build.MANUFACTURER + "-" + Build.MODEL);
				postJSONObject.put(AspenConstants.POST_PARAM_NAME_DEVICE_VERSION, Build.DEVICE);

				if(aspenConfig.aspenUserIdEnabled)
				{
					postJSONObject.put(AspenConstants.POST_PARAM_NAME_ASPEN_UUID, aspenConfig.aspenUserIdHash);
				}

				postHello(postUrl, postJSONObject);
				
				// Skips the failure below; the result arrives through the postHello callbacks.
				return;
			}
			catch(Exception e)
			{
				Log.e(TAG, "[sayHello] exception:", e);
			}
		}
			
		onHello(HelloStatusCode.FAILED);
	}

	/**
	 * Send the session hello to ASPEN
	 * @param postUrl	Fully qualified URL for POSTing event
	 * @param postJSONObject	Jsonified post data
	 */
	private synchronized void postHello(String postUrl, final JSONObject postJSONObject)
	{
		Log.v(TAG, "[postHello] postUrl=" + postUrl + " | aspenJson=" + postJSONObject);

		try
		{
			// The body is a single form field, aspenJson, holding the URL-encoded JSON.
			String strToPost = "aspenJson=" + URLEncoder.encode(postJSONObject.toString(), "utf-8");
			client.post(postUrl, strToPost, new NetworkClientCallback()
			{
				@Override
				public void onSuccess(String response)
				{
					Log.v(TAG, "[postHello] success");

					String appName = "unknown";
					
					try
					{
						appName = postJSONObject.getString(AspenConstants.POST_PARAM_NAME_APPLICATION_NAME);
					}
					catch(JSONException e)
					{
						// just in case
					}

					try
					{
						// Convert the returned JSON string into an object
						JSONTokener tokener = new JSONTokener(response);
						JSONObject json = (JSONObject)tokener.nextValue();

						// Get the sessionId and save it out for later
						sessionId = json.getString(AspenConstants.POST_PARAM_NAME_SESSION_ID);

						// Check for throttled
						String throttled = json.getString("throttled");

						// The response must contain sessionId and throttled, otherwise the
						// JSONException path fails the hello. "yes" is matched in any case.
						if(throttled.equalsIgnoreCase("yes"))
						{
							Log.v(TAG, "[postHello.onSuccess] sessionId=" + sessionId + " | " + appName + " is throttled");
							isThrottled = true;	
							
							onHello(HelloStatusCode.FAILED_THROTTLED);
							return;
						}

						Log.v(TAG, "[postHello.onSuccess] sessionId=" + sessionId + " | " + appName + " is NOT throttled");
						isThrottled = false;

						// Get the timeStampOffset data
						try
						{
	                        long helloTime = Long.parseLong(json.getString(AspenConstants.POST_PARAM_NAME_TIMESTAMP));
	                        // Server time minus local time. For example, server 1,000,500 and
	                        // local 1,000,000 give 500, which postEvents adds to every event
	                        // timestamp. A missing or non-numeric value gives 0.
	                        timeStampOffset = helloTime - System.currentTimeMillis();
	                        Log.v(TAG, "[postHello.onSuccess] sessionId=" + sessionId + " | timeOffset= " + timeStampOffset + " | helloTime=" + helloTime);
						}
						catch(Exception e)
						{
							timeStampOffset = 0;
						}

						onHello(HelloStatusCode.SUCCESS);
					}
					catch(JSONException e)
					{
						Log.v(TAG, "[postHello.onSuccess] JSONException:" + e);
						onHello(HelloStatusCode.FAILED);
					}
				}

				@Override
				public void onFailure(Throwable error, String content)
				{
					Log.v(TAG, "[postHello] failure:", error);
					onHello(HelloStatusCode.FAILED);
				}
			}, true);
		}
		catch(UnsupportedEncodingException e)
		{
			Log.v(TAG, "[postHello] Exception:" + e);
			return;
		}
	}
	
	/**
	 * Send metric data to ASPEN
	 * @param postUrl	Fully qualified URL for POSTing event
	 * @param postJSONObject	Jsonified post data
	 */
	private synchronized void postEvent(String postUrl, final JSONObject postJSONObject)
	{
		Log.v(TAG, "[postEvent] postUrl=" + postUrl + " | aspenJson=" + postJSONObject);

		try
		{
			String strToPost = "aspenJson=" + URLEncoder.encode(postJSONObject.toString(), "utf-8");
			client.post(postUrl, strToPost , new NetworkClientCallback()
			{
				@Override
				public void onSuccess(String content)
				{
					Log.v(TAG, "[postEvent] success");
					// Any success resets the count, so only consecutive failures stop posting.
					aspenFailureCount = 0;
				}

				@Override
				public void onFailure(Throwable error, String content)
				{
					Log.v(TAG, "[postEvent] failure:", error);
					aspenFailureCount++;

					// With the default limit of 0 the first failure stops posting. With 3, the
					// third consecutive failure does.
					if(aspenFailureCount >= aspenConfig.aspenFailureCount)
					{
						// Too many failures, stop the posting thread
						stopPosts();
					}
					else // report the failure to ASPEN as an error event
					{
						try
						{
							AspenEvent event = new AspenEvent();
							JSONObject aspenJson = new JSONObject();
							aspenJson.put(AspenConstants.POST_PARAM_NAME_EVENT_TYPE, AspenConstants.POST_PARAM_VALUE_ERROR);
							event.setEventType(AspenConstants.POST_PARAM_VALUE_ERROR);
							JSONObject data = new JSONObject();
							data.put(AspenConstants.POST_PARAM_NAME_ERROR_CODE, AspenConstants.POST_PARAM_VALUE_ERROR_IO);
							data.put(AspenConstants.POST_PARAM_NAME_ERROR_MSG, error.toString());
							data.put(AspenConstants.POST_PARAM_NAME_TIMESTAMP, System.currentTimeMillis());
							data.put(AspenConstants.POST_PARAM_NAME_APPLICATION_NAME, appName);
							aspenJson.put(AspenConstants.POST_PARAM_NAME_EVENT_DATA, data);
							event.setEventData(aspenJson);
							// The error is queued and goes out with the next batch.
							addEvent(event);
						}
						catch(JSONException e)
						{
							Log.v(TAG, "[postEvent.onFailure] JSONException:" + e);
						}
					}
				}
			}, true);
		}
		catch(UnsupportedEncodingException e)
		{
			Log.v(TAG, "[postEvent] Exception:" + e);
			return;
		}
	}
	
	private Runnable postEventsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Keep gathering events for the batchAmount and post out, until we are interrupted
			while(true)
			{
				try
				{
					Log.v(TAG, "[postEventsRunnable] invoked");
					// Exceptions are logged so that one bad batch does not end the loop.
					postEvents();
				}
				catch(Exception ex)
				{
					Log.v(TAG, "[postEventsRunnable] can't PostEvents with exception:" + ex);
				}

				try
				{					
					Log.v(TAG, "[postEventsRunnable] sleep for " + (aspenConfig.batchModeAmount * 1000) + " msec");
					// batchModeAmount is in seconds; for example, 30 gives 30000 ms. With 0 the
					// loop runs without pausing.
					Thread.sleep(aspenConfig.batchModeAmount * 1000);
				}
				catch(InterruptedException ex)
				{
					Log.v(TAG, "[postEventsRunnable] sleep failed with exception:" + ex);
					break;
				}
			}
		}
	};	
	
	private synchronized void postEvents()
	{
		Log.v(TAG, "[postEvents] | appName=" + appName + " | sessionId=" + sessionId + " | size=" + events.size());

		if(Aspen.isConnected())
		{
			// Nothing is posted until a hello has set the session id.
			if(sessionId != null)
			{
				if(events.size() > 0)
				{
					try
					{
						String postUrl = aspenConfig.servicesUrl + aspenConfig.batchApi;

						// Create the posted values
						JSONObject postValue = new JSONObject();
						postValue.put(AspenConstants.POST_PARAM_NAME_SESSION_ID, sessionId);

						// Create the events array
						JSONArray postEvents = new JSONArray();

						// Get the events to be posted out
						AspenEvent[] eventArray = events.toArray(new AspenEvent[events.size()]);

						for(int i = 0; i < eventArray.length; i++)
						{
							// Add the timeStampOffset to each event
							long eventTime = ((JSONObject)eventArray[i].getEventData().get(AspenConstants.POST_PARAM_NAME_EVENT_DATA)).getLong(AspenConstants.POST_PARAM_NAME_TIMESTAMP);
							((JSONObject)eventArray[i].getEventData().get(AspenConstants.POST_PARAM_NAME_EVENT_DATA)).put(AspenConstants.POST_PARAM_NAME_TIMESTAMP, eventTime + timeStampOffset);

							// Add this event to the posted events array
							postEvents.put(i, eventArray[i].getEventData());
						}

						// Add the events array to the posted values
						postValue.put(AspenConstants.POST_PARAM_NAME_EVENTS, postEvents);

						// Send off canned metrics string to endpoint
						postEvent(postUrl, postValue);

						// Clear out events
						synchronized(events)
						{
							// Only the snapshot entries are removed.
							events.removeAll(Arrays.asList(eventArray));
						}
					}
					catch(Exception ex)
					{
						Log.v(TAG, "[postEvents] failed with exception:" + ex);
					}
				}
			}
		}
	}

	private void stopPosts()
	{
		// Kill off the thread which loops to eval and post events
		if(postEventsThread != null)
		{
			postEventsThread.interrupt();
		}
	}
	
	public void addEvent(AspenEvent event)
	{
		Log.v(TAG, "[addEvent] appName=" + appName + " | eventName=" + event.getEventType());

		// Before the hello result, events queue without any checks.
		if(initStatus == InitializationStatus.INITIALIZING)
		{
			// queue up the events so we can send them later
			Log.v(TAG, "[addEvent] still initializing, queue event for appName=" + appName);
		}
		else // we've received from aspen if we are disabled, disable events being sent or throttled, etc.
		{
			if(!getIsEnabled())
			{
				Log.w(TAG, "[addEvent] aspen disabled for appName=" + appName);
				return;
			}

			if(!getIsInitialized())
			{
				Log.w(TAG, "[addEvent] session not initialized for appName=" + appName);
				return;
			}

			if(getIsThrottled())
			{
				Log.w(TAG, "[addEvent] session is throttled for appName=" + appName);
				return;
			}
		}

		// Add event to queue
		synchronized(events)
		{
			events.add(event);	
		}
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public boolean getIsThrottled()
	{
		return isThrottled;
	}

	public boolean getIsInitialized()
	{
		return (initStatus == InitializationStatus.INITIALIZED);
	}

	public boolean getIsEnabled()
	{
		return aspenConfig.enabled;
	}
	
	public AspenConfig getAspenConfig()
	{
		return aspenConfig;
	}
}
