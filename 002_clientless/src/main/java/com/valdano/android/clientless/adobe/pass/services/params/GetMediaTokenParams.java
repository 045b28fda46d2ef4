/*
 * Device values plus the resource string for the media token request.
 */
package com.valdano.android.clientless.adobe.pass.services.params;

public class GetMediaTokenParams extends DeviceParams
{
	public String resource;
}
