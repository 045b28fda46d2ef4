/*
 * Flattens DeviceParams into name/value pairs, and both mixin overloads walk those pairs two at a
 * time, skipping nulls, so query strings and form bodies use the same names.
 */
package com.valdano.android.clientless.adobe.pass.services.utils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.valdano.android.clientless.adobe.pass.services.params.DeviceParams;

/**
 * Adds the device's values that are set, under Adobe Pass's names, to a query or a form.
 */
public class DeviceParamsMixin
{
	private DeviceParamsMixin()
	{
	}

	public static void mixin(DeviceParams params, HttpUrl.Builder builder)
	{
		String[] pairs = pairs(params);
		for (int i = 0; i < pairs.length; i += 2)
		{
			if (pairs[i + 1] != null)
			{
				builder.addQueryParameter(pairs[i], pairs[i + 1]);
			}
		}
	}

	public static void mixin(DeviceParams params, FormEncodingBuilder builder)
	{
		String[] pairs = pairs(params);
		for (int i = 0; i < pairs.length; i += 2)
		{
			if (pairs[i + 1] != null)
			{
				builder.add(pairs[i], pairs[i + 1]);
			}
		}
	}

	private static String[] pairs(DeviceParams params)
	{
		// Even slots hold names and odd slots hold values; deviceID becomes deviceId and appID
		// becomes appId, and requestor is left out.
		return new String[] {"deviceId", params.deviceID, "deviceType", params.deviceType, "deviceUser", params.deviceUser, "appId", params.appID};
	}
}
