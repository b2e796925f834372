package com.garbevia.bestring.kds.telemetry;

import android.content.Context;
import android.provider.Settings;

import com.garbevia.bestring.kds.BuildConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Stamps the Crashlytics session with the device's Android ID (also used as
 * the Crashlytics user), the environment and the build. The asset, company,
 * location and clerk are attached separately through their setters.
 */
public final class CrashReporting {

    public static final String KEY_ASSET_ID = "asset_id";
    public static final String KEY_BUILD = "build";
    public static final String KEY_CLERK_ID = "clerk_id";
    public static final String KEY_COMPANY_ID = "company_id";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_ENV = "env";
    public static final String KEY_LOCATION_ID = "location_id";

    private CrashReporting() {}

    public static void applyIdentity(Context context) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // This can be null, and then neither the user id nor the device key is set.
        String deviceId = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The Android ID doubles as the Crashlytics user.
        if (deviceId != null) {
            crashlytics.setUserId(deviceId);
            crashlytics.setCustomKey(KEY_DEVICE_ID, deviceId);
        }
        crashlytics.setCustomKey(KEY_ENV, BuildConfig.FLAVOR);
        crashlytics.setCustomKey(KEY_BUILD, BuildConfig.VERSION_CODE);
    }

    /*
     * Attach the asset / company / location / clerk once those are known.
     * A null value is stored as "none".
     */
    public static void setAssetId(String assetId) {
        setKey(KEY_ASSET_ID, assetId);
    }

    /**
     * Ids are stored as strings so every custom key has the same type; for example 42 becomes
     * "42".
     */
    public static void setCompanyId(Long companyId) {
        setKey(KEY_COMPANY_ID, companyId == null ? null : String.valueOf(companyId));
    }

    public static void setLocationId(Long locationId) {
        setKey(KEY_LOCATION_ID, locationId == null ? null : String.valueOf(locationId));
    }

    public static void setClerkId(String clerkId) {
        setKey(KEY_CLERK_ID, clerkId);
    }

    private static void setKey(String key, String value) {
        // Writing "none" replaces a previous value, so clearing an id stays visible in reports.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value == null ? "none" : value);
    }
}
