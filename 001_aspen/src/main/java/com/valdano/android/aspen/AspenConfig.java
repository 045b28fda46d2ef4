/*
 * Holds one app's settings, filled by AspenApp from the fetched config JSON and read for the
 * hello, batch posts and progress intervals.
 */
package com.valdano.android.aspen;

import org.json.JSONObject;

public class AspenConfig
{
	public boolean enabled;

	public String appName;
	public String helloApi;
	public String batchApi;
	public String servicesUrl;
	public String batchMode;

	public int aspenFailureCount = 0;
	/**
	 * Seconds between batch posts; the posting thread sleeps this times 1000 ms.
	 */
	public int batchModeAmount;
	/**
	 * Both intervals are in seconds.
	 */
	public int progressReportInterval = AspenConstants.DEFAULT_PROGRESS_REPORT_INTERVAL;
	public int adProgressReportInterval = AspenConstants.DEFAULT_PROGRESS_REPORT_INTERVAL;
	
	public boolean aspenUserIdEnabled = true;
	public String aspenUserIdHash = "ASPEN_UUID_TOKEN";

	public JSONObject configJson;

	public AspenConfig(String appName)
	{
		this.appName = appName;
	}
}
