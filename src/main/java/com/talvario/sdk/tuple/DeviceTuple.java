/*
 * Captures the device build description from android.os.Build when an instance is created,
 * together with the Play services version constant, and renders all of it through toString.
 */
package com.talvario.sdk.tuple;

import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;

public class DeviceTuple {
	final String manufacturer = Build.MANUFACTURER;
	final String model = Build.MODEL;
	final String product = Build.PRODUCT;
	final String id = Build.ID;
	final String radio = Build.getRadioVersion();
	final String brand = Build.BRAND;
	final String versionRelease = Build.VERSION.RELEASE;
	/**
	 * Concatenating with an empty string turns the SDK level into text; for example 30 becomes
	 * "30".
	 */
	final String versionSdkInt = "" + Build.VERSION.SDK_INT;
	final String versionCodename = Build.VERSION.CODENAME;
	final String versionIncremental = Build.VERSION.INCREMENTAL;
	/**
	 * A static constant of GoogleApiAvailability, not a value queried from the device at run time.
	 */
	final int versionGooglePlayServices = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;

	@Override
	public String toString() {
		return "Device [product=" + product + ", versionCodename=" + versionCodename +
			", brand=" + brand + ", versionIncremental=" + versionIncremental +
			", versionRelease=" + versionRelease + ", radio=" + radio +
			", model=" + model + ", manufacturer=" + manufacturer +
			", versionSdkInt=" + versionSdkInt + ", buildId=" + id +
			", versionGooglePlayServices=" + versionGooglePlayServices + "]";
	}
}
