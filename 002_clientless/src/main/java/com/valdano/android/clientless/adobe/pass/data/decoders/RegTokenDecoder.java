/*
 * Reads a device registration code from a 201 Created response, taking the code and expiry from
 * the top level and the registration URL from the nested "info" object. Any other status raises a
 * ServiceException whose text is prefixed with "Get registration code failed:".
 */
package com.valdano.android.clientless.adobe.pass.data.decoders;

import com.valdano.android.clientless.adobe.pass.data.RegToken;
import com.valdano.android.clientless.adobe.pass.services.decoders.AbstractResponseDecoder;
import com.valdano.android.clientless.adobe.pass.services.exceptions.ServiceException;

import org.json.JSONObject;

public class RegTokenDecoder extends AbstractResponseDecoder
{
    @Override
    protected Object decode(int statusCode, String statusText, String data) throws Throwable
    {
        if (statusCode == 201)
        {
            JSONObject        json;
            RegToken          registrationToken;

            registrationToken = new RegToken();
            json = convertToJSONObject(data);
            registrationToken.code = json.optString("code");
            registrationToken.expiration = json.optLong("expires");
            // getJSONObject throws a JSONException when "info" is absent, whereas every other
            // field here tolerates a missing key.
            registrationToken.url = json.getJSONObject("info").optString("registrationURL");

            return registrationToken;
        }

        throw new ServiceException(statusCode, "Get registration code failed:" + statusText);
    }
}
