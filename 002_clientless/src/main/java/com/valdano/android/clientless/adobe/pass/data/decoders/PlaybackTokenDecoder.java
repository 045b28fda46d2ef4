/*
 * Extracts the issue time and lifetime from an authToken XML document into a Token, keeping the
 * raw XML as its value. Listeners on the root's children fill the result during the single
 * Xml.parse call.
 */
package com.valdano.android.clientless.adobe.pass.data.decoders;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.valdano.android.clientless.security.Token;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlaybackTokenDecoder
{
    public Token decode(String data) throws Throwable
    {
        final RootElement root = new RootElement("authToken");
        final Token result = new Token();
        result.value = data;

        root.getChild("issueTime").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                try
                {
                    // The pattern expects a numeric zone offset. If the text cannot be parsed, the
                    // issue date falls back to the current time instead of failing the decode.
                    result.issueDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(body.trim()).getTime();
                }
                catch (Exception e)
                {
                    result.issueDate = new Date().getTime();
                }
            }
        });

        root.getChild("ttl").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                // Unlike issueTime, a non-numeric ttl is not caught, so its NumberFormatException
                // propagates out of the parse.
                result.lifeSpan = Long.parseLong(body.trim());
            }
        });

        Xml.parse(data, root.getContentHandler());

        return result;
    }
}
