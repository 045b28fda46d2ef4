/*
 * Builds an AuthZToken from a 200 authorization response, reading the expiry, mvpd, resource and
 * requestor from the JSON body. Any other status raises a ServiceException with the response's
 * code and text.
 */
package com.valdano.android.clientless.adobe.pass.data.decoders;

import com.valdano.android.clientless.adobe.pass.data.AuthZToken;
import com.valdano.android.clientless.adobe.pass.services.decoders.AbstractResponseDecoder;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;

import org.json.JSONObject;

public class AuthZTokenDecoder extends AbstractResponseDecoder
{
    @Override
    protected Object decode(int statusCode, String statusText, String data) throws Throwable
    {
        if (statusCode == 200)
        {
            AuthZToken          result;
            JSONObject          json;

            result = new AuthZToken();
            json = convertToJSONObject(data);
            // Missing keys do not fail the decode, because optLong gives 0 and optString gives an
            // empty string.
            result.expiration = json.optLong("expires");
            result.mvpd = json.optString("mvpd");
            result.resource = json.optString("resource");
            result.requestor = json.optString("requestor");

            return result;
        }

        throw new ServiceException(statusCode, statusText);
    }
}
