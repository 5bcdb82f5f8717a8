/*
 * Stand-in for the AdMob SDK's AdManager, which no registry serves. Ads are an outside
 * service that is not rebuilt here, so no device is asked for ads and none is marked.
 */
package com.admob.android.ads;

public class AdManager {
	public static void setTestDevices( String[] devices )
	{
	}
}
