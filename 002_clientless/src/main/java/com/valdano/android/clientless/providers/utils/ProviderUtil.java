package com.valdano.android.clientless.providers.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.valdano.android.clientless.providers.data.Image;
import com.valdano.android.clientless.providers.data.Provider;

public class ProviderUtil {
	/**
	 * Gets an image URL based on the device resolution
	 */
	public static String getCoBrandingImageURL(Provider provider, Context context) {
		// A null provider yields null, but context must be non-null.
		if (provider == null)
			return null;
		
		// Only densities above DENSITY_HIGH (240 dpi) ask for the retina image, so a high-density
		// screen itself gets the default one.
		boolean needRetina = context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH;
		Image image = provider.getCobrandImage(needRetina);
		
		// if we didn't find anything, use the default resolution image
		if(needRetina && image == null)
			image = provider.getCobrandImage(false);
		return image != null ? image.getUrl() : null;
	}
	
	/**
	 * Gets an image URL based on the device resolution
	 */
	public static String getPickerImageURL(Provider provider, Context context) {
		if (provider == null)
			return null;
		
		boolean needRetina = context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH;
		Image image = provider.getPickerImage(needRetina);

        // if we didn't find anything, use the default resolution image
        if(needRetina && image == null)
            image = provider.getPickerImage(false);
        return image != null ? image.getUrl() : null;
    }
}
