/*
 * Plain public fields read by DeviceParamsMixin; requestor is not among the values the mixin adds.
 */
package com.valdano.android.clientless.adobe.pass.services.params;

/**
 * The device's values that DeviceParamsMixin adds to a request, and the requestor. Any may be
 * null.
 */
public class DeviceParams
{
	public String appID;
	public String deviceID;
	public String deviceType;
	public String deviceUser;
	public String requestor;
}
