/*
 * Checks small data pieces one by one: playback token decoding, the SHA-1 hex helper, config
 * decoding with its defaults and Parcel round trip, and ProviderUtil picking plain or retina image
 * URLs by screen density, which Robolectric sets per test.
 */
package com.valdano.android.clientless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.valdano.android.clientless.adobe.pass.config.AdobePassConfig;
import com.valdano.android.clientless.adobe.pass.config.AdobePassConfigDecoder;
import com.valdano.android.clientless.adobe.pass.data.decoders.PlaybackTokenDecoder;
import com.valdano.android.clientless.providers.data.Provider;
import com.valdano.android.clientless.providers.utils.ProviderUtil;
import com.valdano.android.clientless.security.SHA1HashFactory;
import com.valdano.android.clientless.security.Token;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DataTest
{
	/**
	 * Has a plain and a retina cobrand image but only a plain picker image, so the xhdpi test also
	 * expects the picker to fall back to the plain URL.
	 */
	private static final Provider PROVIDER = new Provider(json("{\"mvpd\": \"A\", \"cobrandImage\": \"c.png\", \"cobrandImageRetina\": \"c2.png\", \"pickerImage\": \"p.png\"}"));

	/**
	 * Rethrows the checked exception unchecked so the static field and the tests can build JSON
	 * inline.
	 */
	private static JSONObject json(String text)
	{
		try
		{
			return new JSONObject(text);
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	@Test
	public void playbackToken() throws Throwable
	{
		String xml = "<authToken><issueTime>2026-01-02T03:04:05+0100</issueTime><ttl>600000</ttl></authToken>";
		Token token = new PlaybackTokenDecoder().decode(xml);
		// The expected value is the epoch-millisecond reading of issueTime with its offset
		// applied; it lies well in the past, so adding the 600000 ms ttl still leaves the token
		// expired.
		assertEquals(1767319445000L, token.issueDate);
		assertEquals(600000, token.lifeSpan);
		assertEquals(xml, token.value);
		assertTrue(token.isExpired());

		long before = System.currentTimeMillis();
		// An issueTime that cannot be parsed is expected to fall back to the current time, so the
		// token is still fresh.
		token = new PlaybackTokenDecoder().decode("<authToken><issueTime>yesterday</issueTime><ttl>600000</ttl></authToken>");
		assertTrue(token.issueDate >= before && token.issueDate <= System.currentTimeMillis());
		assertFalse(token.isExpired());
	}

	@Test
	public void sha1Hash() throws Exception
	{
		// Expects lowercase hexadecimal, 40 digits for SHA-1's 160-bit digest.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1HashFactory.create("abc"));
	}

	@Test
	public void configDecodedAndParceled() throws Throwable
	{
		// Empty server and logout values are expected to be replaced by defaults, while a service
		// path keeps its ${REQUESTOR_ID} placeholder unresolved and a missing preauthResources key
		// stays null.
		AdobePassConfig config = new AdobePassConfigDecoder().decode(json("{\"server\": \"\", \"requestor\": \"REQ\", \"authNPollInterval\": 5000,"
			+ " \"services\": {\"getRegToken\": \"/reg/${REQUESTOR_ID}\", \"logout\": \"\"}}"));
		assertEquals("https://api.auth.adobe.com", config.server);
		assertEquals("REQ", config.requestor);
		assertEquals(5000, config.authNPollInterval);
		assertEquals("/reg/${REQUESTOR_ID}", config.services.getRegToken);
		assertEquals("/api/v1/logout", config.services.logout);
		assertNull(config.preauthResources);

		config.osID = "android";
		config.propertyName = "prop";
		Parcel parcel = Parcel.obtain();
		config.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, so rewinding to zero lets createFromParcel read
		// from the start.
		parcel.setDataPosition(0);
		AdobePassConfig copy = AdobePassConfig.CREATOR.createFromParcel(parcel);
		assertEquals("REQ", copy.requestor);
		assertEquals("android", copy.osID);
		assertEquals("prop", copy.propertyName);
		assertEquals(5000, copy.authNPollInterval);
		assertEquals("/reg/${REQUESTOR_ID}", copy.services.getRegToken);
	}

	@Test
	public void plainImagesOnAnMdpiScreen()
	{
		// Robolectric's default density is mdpi, so the plain image is chosen, and a null provider
		// gives null rather than an exception.
		assertEquals("c.png", ProviderUtil.getCoBrandingImageURL(PROVIDER, RuntimeEnvironment.getApplication()));
		assertNull(ProviderUtil.getPickerImageURL(null, RuntimeEnvironment.getApplication()));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void retinaImagesOnAnXhdpiScreen()
	{
		assertEquals("c2.png", ProviderUtil.getCoBrandingImageURL(PROVIDER, RuntimeEnvironment.getApplication()));
		assertEquals("p.png", ProviderUtil.getPickerImageURL(PROVIDER, RuntimeEnvironment.getApplication()));
	}
}
