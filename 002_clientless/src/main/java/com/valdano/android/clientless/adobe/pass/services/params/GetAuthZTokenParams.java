/*
 * Device values plus a resource string.
 */
package com.valdano.android.clientless.adobe.pass.services.params;

public class GetAuthZTokenParams extends DeviceParams
{
	public String resource;
}
