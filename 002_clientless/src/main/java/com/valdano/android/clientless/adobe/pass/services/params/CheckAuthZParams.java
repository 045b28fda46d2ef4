/*
 * Device values plus the resource named by the request.
 */
package com.valdano.android.clientless.adobe.pass.services.params;

public class CheckAuthZParams extends DeviceParams
{
	public String resource;
}
