/*
 * Does not extend DeviceParams: it holds only the requestor and the registration code.
 */
package com.valdano.android.clientless.adobe.pass.services.params;

public class ClearRegTokenParams
{
	public String requestor;
	public String code;
}
