/*
 * Turns a 200 authentication-token response into an AuthNToken by copying the expiry, mvpd,
 * requestor and user ID from the JSON body. Any other status becomes a ServiceException carrying
 * the response's code and text.
 */
package com.valdano.android.clientless.adobe.pass.data.decoders;

import com.valdano.android.clientless.adobe.pass.data.AuthNToken;
import com.valdano.android.clientless.adobe.pass.services.decoders.AbstractResponseDecoder;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;

import org.json.JSONObject;

public class AuthNTokenDecoder extends AbstractResponseDecoder
{
    @Override
    protected Object decode(int statusCode, String statusText, String data) throws Throwable
    {
        if (statusCode == 200)
        {
            AuthNToken          result;
            JSONObject          json;

            result = new AuthNToken();
            json = convertToJSONObject(data);
            // optLong and optString return 0 and an empty string for absent keys, so a sparse body
            // still yields a token.
            result.expiration = json.optLong("expires");
            result.mvpd = json.optString("mvpd");
            result.requestor = json.optString("requestor");
            result.userID = json.optString("userId");

            return result;
        }

        throw new ServiceException(statusCode, statusText);
    }
}
