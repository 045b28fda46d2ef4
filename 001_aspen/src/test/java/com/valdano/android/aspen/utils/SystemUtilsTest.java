/*
 * Checks how SystemUtils classifies the connection type, the device class and running processes,
 * using Robolectric shadows to plant the active network or the screen qualifiers for each test.
 * typeOf installs a NetworkInfo on the shadowed ConnectivityManager and reads back the
 * classification.
 */
package com.valdano.android.aspen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest
{
	private Context context = RuntimeEnvironment.getApplication();

	private SystemUtils.CONNECTION_TYPE typeOf(NetworkInfo info)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		return SystemUtils.getConnectionType(context);
	}

	private static NetworkInfo network(int type, int subtype)
	{
		// Only type and subtype vary; every network is reported as connected and available.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
	}

	@Test
	public void connectionType()
	{
		assertEquals("WIFI", typeOf(network(ConnectivityManager.TYPE_WIFI, 0)).getType());
		assertEquals("4G", typeOf(network(ConnectivityManager.TYPE_MOBILE, SystemUtils.NETWORK_TYPE_LTE)).getType());
		// A mobile subtype other than LTE, here 3, is expected to come out as 3G.
		assertEquals("3G", typeOf(network(ConnectivityManager.TYPE_MOBILE, 3)).getType());
		assertEquals("NONE", typeOf(null).getType());
	}

	@Test
	public void phoneByDefault()
	{
		assertFalse(SystemUtils.isTabletDevice(context));
		assertEquals("phone", SystemUtils.getDeviceType(context));
		// A null context yields "n/a" instead of throwing.
		assertEquals("n/a", SystemUtils.getDeviceType(null));
	}

	@Test
	@Config(qualifiers = "xlarge-mdpi")
	public void tabletOnXlargeMdpi()
	{
		assertTrue(SystemUtils.isTabletDevice(context));
		assertEquals("tablet", SystemUtils.getDeviceType(context));
	}

	@Test
	@Config(qualifiers = "xlarge-xxhdpi")
	public void phoneOnXlargeXxhdpi()
	{
		assertEquals("phone", SystemUtils.getDeviceType(context));
	}

	@Test
	public void tasksInfoReadsTop()
	{
		// Expects output in top's format and filters it by "java", which the test JVM itself
		// should supply, so at least one matching line must exist.
		SystemUtils.ProcessInfo info = SystemUtils.TasksInfo(new String[] {"java"});
		assertTrue(info.getSysUsage(), info.getSysUsage().startsWith("top") && info.getSysUsage().contains("\n"));
		assertTrue(info.getHeader(), info.getHeader().trim().startsWith("PID"));
		assertFalse(info.getPackageUsages().isEmpty());
		for(String line : info.getPackageUsages())
		{
			assertTrue(line.contains("java"));
		}
	}
}
