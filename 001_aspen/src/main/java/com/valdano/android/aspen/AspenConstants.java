package com.valdano.android.aspen;

public class AspenConstants
{
	// When initializing an app this is the platform string that should be sent (android)
	public static final String PLATFORM = "android";
	
	// The uri of the aspen config file; not final, so that a caller can point it at another server
	public static String BASE_URL = "https://cdn.example/xslo/aspen/config/";
	/**
	 * Requested as BASE_URL + appName + "/" + propertyName + "/" + CONFIG_FILE.
	 */
	public static final String CONFIG_FILE = "aspenanalytics.json";
	
	// Event type string for error events
	public static final String POST_PARAM_VALUE_ERROR = "error";
	/**
	 * Event type of the config record queued after a successful hello.
	 */
	public static final String POST_PARAM_VALUE_CONFIG_DETAILS = "aspenConfigDetails";
	/**
	 * errorCode of the error event queued when a batch post fails.
	 */
	public static final String POST_PARAM_VALUE_ERROR_IO = "ASIOhi0001";

    // Post body parameter entities
	public static final String POST_PARAM_NAME_EVENTS = "events";
    /**
     * Every queued event is an object holding eventType and eventData. The eventData must contain
     * a timestamp, because postEvents reads and shifts it.
     */
    public static final String POST_PARAM_NAME_EVENT_TYPE = "eventType";
    public static final String POST_PARAM_NAME_EVENT_DATA = "eventData";
    public static final String POST_PARAM_NAME_ERROR_CODE = "errorCode";
    public static final String POST_PARAM_NAME_ERROR_MSG = "errorMessage";
    /**
     * Read from the hello response and sent with every batch.
     */
    public static final String POST_PARAM_NAME_SESSION_ID = "sessionId";
    public static final String POST_PARAM_NAME_PROPERTY_NAME = "propertyName";
    /**
     * Milliseconds since the epoch. The hello response supplies the server's value under the same
     * key.
     */
    public static final String POST_PARAM_NAME_TIMESTAMP = "timestamp";
    public static final String POST_PARAM_NAME_ASPEN_UUID = "aspenUUIDToken";
    public static final String POST_PARAM_NAME_APPLICATION_NAME = "applicationName";
    public static final String POST_PARAM_NAME_APPLICATION_VERSION = "applicationVersion";
    public static final String POST_PARAM_NAME_PLATFORM_NAME = "platformName";
    public static final String POST_PARAM_NAME_PLATFORM_VERSION = "platformVersion";
    public static final String POST_PARAM_NAME_DEVICE_VERSION = "deviceVersion";
    public static final String POST_PARAM_NAME_DEVICE_TYPE = "deviceType";
    public static final String POST_PARAM_NAME_DEVICE_MODEL = "deviceModel";

	// Default timer interval for progress report
	public static final int DEFAULT_PROGRESS_REPORT_INTERVAL = 20;
}
