/*
 * Device values plus the app version, the registration URL and the code's lifespan in seconds.
 */
package com.valdano.android.clientless.adobe.pass.services.params;

public class GetRegTokenParams extends DeviceParams
{
	public String appVersion;
	public String registrationURL;
	/**
	 * Seconds the code lives; 0 asks for the default.
	 */
	public long lifespan;
}
