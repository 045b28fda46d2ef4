/*
 * Decodes a 200 media-token response into a MediaToken. Unlike the sibling decoders, it reads the
 * mvpd from "mvpdId" and Base64-decodes the serialized token before storing it. Any other status
 * raises a ServiceException.
 */
package com.valdano.android.clientless.adobe.pass.data.decoders;

import android.util.Base64;

import com.valdano.android.clientless.adobe.pass.data.MediaToken;
import com.valdano.android.clientless.adobe.pass.services.decoders.AbstractResponseDecoder;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;

import org.json.JSONObject;

public class MediaTokenDecoder extends AbstractResponseDecoder
{
    @Override
    protected Object decode(int statusCode, String statusText, String data) throws Throwable
    {
        if (statusCode == 200)
        {
            MediaToken          result;
            JSONObject          json;

            result = new MediaToken();
            json = convertToJSONObject(data);
            result.expiration = json.optLong("expires");
            result.mvpd = json.optString("mvpdId");
            // The decoded bytes become a String in the platform default charset. Base64.decode
            // throws IllegalArgumentException on malformed input, and that exception leaves
            // decode.
            result.serializedToken = new String(Base64.decode(json.optString("serializedToken"), Base64.DEFAULT));
            result.requestor = json.optString("requestor");
            result.resource = json.optString("resource");
            result.userID = json.optString("userId");

            return result;
        }

        throw new ServiceException(statusCode, statusText);
    }
}
