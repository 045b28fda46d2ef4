package com.valdano.android.aspen;

/**
 * Handed to {@link Aspen#initialize} by the app to hear how the session hello ended.
 */
public interface AspenCallback
{
	/**
	 * @param isInitialized true when the hello succeeded, false when it failed or was throttled
	 */
	void onAspenInitialized(boolean isInitialized);
}
