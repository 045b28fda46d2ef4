/*
 * Reads one provider entry in the constructor; missing keys give a null mvpd, a false
 * isInDarkPhase and null images, and the getters choose between the normal and retina versions by
 * a flag.
 */
package com.valdano.android.clientless.providers.data;

import org.json.JSONObject;

/**
 * One TV provider of the provider list, with its images; an image the list lacks is null.
 */
public class Provider
{
	public String mvpd;
	public boolean isInDarkPhase;
	protected Image cobrandImage, cobrandImageRetina, pickerImage, pickerImageRetina;

	public Provider(JSONObject json)
	{
		// The null fallback keeps an absent mvpd null instead of an empty string.
		mvpd = json.optString("mvpd", null);
		isInDarkPhase = json.optBoolean("isInDarkPhase");
		cobrandImage = image(json, "cobrandImage");
		cobrandImageRetina = image(json, "cobrandImageRetina");
		pickerImage = image(json, "pickerImage");
		pickerImageRetina = image(json, "pickerImageRetina");
	}

	private static Image image(JSONObject json, String key)
	{
		// has() decides presence, so a key with an empty value still yields an Image with an empty
		// URL.
		return json.has(key) ? new Image(json.optString(key)) : null;
	}

	public String getMVPD()
	{
		return mvpd;
	}

	public Image getCobrandImage(boolean retina)
	{
		return retina ? cobrandImageRetina : cobrandImage;
	}

	public Image getPickerImage(boolean retina)
	{
		return retina ? pickerImageRetina : pickerImage;
	}
}
