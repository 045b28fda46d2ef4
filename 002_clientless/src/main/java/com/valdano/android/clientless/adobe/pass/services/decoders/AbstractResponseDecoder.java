/*
 * A template for decoders: decode(Response) reads the status code, the status text and the whole
 * body as a string, and subclasses decide from those three values what to return or throw.
 */
package com.valdano.android.clientless.adobe.pass.services.decoders;

import com.squareup.okhttp.Response;
import com.valdano.android.clientless.net.ResponseDecoder;

import org.json.JSONObject;

/**
 * Base of the Adobe Pass decoders: reads the status and body, and hands them to decode.
 */
public abstract class AbstractResponseDecoder implements ResponseDecoder
{
	@Override
	public Object decode(Response response) throws Throwable
	{
		return decode(response.code(), response.message(), response.body().string());
	}

	protected abstract Object decode(int statusCode, String statusText, String data) throws Throwable;

	protected JSONObject convertToJSONObject(String data) throws Throwable
	{
		return new JSONObject(data);
	}
}
