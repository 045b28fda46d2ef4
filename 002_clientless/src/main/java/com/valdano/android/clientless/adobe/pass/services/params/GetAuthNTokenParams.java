/*
 * Same fields as DeviceParams, with no extra values.
 */
package com.valdano.android.clientless.adobe.pass.services.params;

public class GetAuthNTokenParams extends DeviceParams
{
}
