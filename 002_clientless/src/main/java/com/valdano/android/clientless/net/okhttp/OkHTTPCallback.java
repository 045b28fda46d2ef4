/*
 * Bridges OkHttp's callback to AsyncDataHandler: transport errors and decoder throws both go
 * through fail, while a decoded value goes to dispatchSuccessAndFinished, which moves delivery
 * onto the main thread.
 */
package com.valdano.android.clientless.net.okhttp;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valdano.android.clientless.data.AsyncDataHandler;
import com.valdano.android.clientless.net.ResponseDecoder;

import java.io.IOException;

/**
 * Hands an OkHttp answer, decoded, to an AsyncDataHandler. A transport failure or a decoder that
 * throws fails the handler. The handler may be null.
 */
public class OkHTTPCallback implements Callback
{
	protected AsyncDataHandler		m_handler;
	protected ResponseDecoder		m_decoder;

	public OkHTTPCallback(AsyncDataHandler p_handler, ResponseDecoder p_decoder)
	{
		m_handler = p_handler;
		m_decoder = p_decoder;
	}

	@Override
	public void onFailure(Request request, IOException error)
	{
		fail(error);
	}

	@Override
	public void onResponse(Response response)
	{
		Object value;

		try
		{
			// Runs on OkHttp's thread; any Throwable, including a RuntimeException from parsing,
			// is caught so the handler always hears an outcome.
			value = m_decoder.decode(response);
		}
		catch (Throwable error)
		{
			fail(error);
			// Returning here keeps a failed decode from also reporting success.
			return;
		}

		if (m_handler != null)
		{
			m_handler.dispatchSuccessAndFinished(value);
		}
	}

	protected void fail(Throwable error)
	{
		if (m_handler != null)
		{
			m_handler.dispatchErrorAndFinished(error);
		}
	}
}
