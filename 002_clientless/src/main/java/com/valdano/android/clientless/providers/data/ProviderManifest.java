/*
 * Builds the Provider list in array order; getJSONArray and getJSONObject throw when "providers"
 * is missing or an entry is not an object, which fails the whole manifest.
 */
package com.valdano.android.clientless.providers.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The provider list, read from {"providers": [...]}.
 */
public class ProviderManifest
{
	public List<Provider> providers = new ArrayList<Provider>();

	public ProviderManifest(JSONObject json) throws Exception
	{
		JSONArray array = json.getJSONArray("providers");
		for (int i = 0; i < array.length(); i++)
		{
			providers.add(new Provider(array.getJSONObject(i)));
		}
	}

	/**
	 * The provider whose mvpd id is mvpd, or null.
	 */
	public Provider getProviderByID(String mvpd)
	{
		for (Provider provider : providers)
		{
			// Providers without an mvpd never match, and with duplicate ids the first in list
			// order wins.
			if (provider.mvpd != null && provider.mvpd.equals(mvpd))
			{
				return provider;
			}
		}

		return null;
	}
}
