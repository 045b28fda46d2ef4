/*
 * An immutable bundle of the app's identity and the config section to read, filled once in the
 * constructor and only read through getters afterwards.
 */
package com.valdano.android.aspen;

/**
 * What an app passes to {@link Aspen#initialize}: who it is, and which section of the config file
 * it reads. configContext names the environment whose keys override "default"; null reads
 * "default" alone.
 */
public class AspenInitConfig
{
	private String appName;
	private String appVersion;
	private String propertyName;
	/**
	 * Callers that want only the "default" section pass null here, as AuthAspenLogger does.
	 */
	private String configContext;
	/**
	 * AuthAspenLogger and the example both pass AspenConstants.PLATFORM here.
	 */
	private String platform;

	public AspenInitConfig(String appName, String appVersion, String propertyName, String configContext, String platform)
	{
		this.appName = appName;
		this.appVersion = appVersion;
		this.propertyName = propertyName;
		this.configContext = configContext;
		this.platform = platform;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	public String getConfigContext()
	{
		return configContext;
	}

	public String getPlatform()
	{
		return platform;
	}
}
