/*
 * Implemented by StringDecoder and the Adobe Pass decoders, each of which decides which statuses
 * count as success.
 */
package com.valdano.android.clientless.net;

import com.squareup.okhttp.Response;

/**
 * Turns an HTTP response into the value that OkHTTPCallback hands to the handler; throwing fails
 * the call.
 */
public interface ResponseDecoder
{
	Object decode(Response response) throws Throwable;
}
