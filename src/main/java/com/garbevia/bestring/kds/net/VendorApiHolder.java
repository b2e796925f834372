package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.provider.Settings;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;

/**
 * Where the whole app gets its one {@link VendorApi} from, together
 * with the {@link CredentialStore} it reads.
 */
public final class VendorApiHolder {

    private static volatile VendorApi instance;
    private static volatile CredentialStore credentials;

    private VendorApiHolder() {}

    /** The single instance, built from the configured base URL on first use. */
    public static synchronized VendorApi get(Context context) {
        // The instance is built once under the class lock. Later calls ignore their context, so
        // the base URL is read only once.
        if (instance == null) {
            final Context app = context.getApplicationContext();
            // The store is assigned before the instance so that both are set together under the
            // same lock.
            credentials = new CredentialStore(app);
            instance = new VendorApi(app.getString(R.string.online_ordering_api_url), credentials);
        }
        return instance;
    }

    /** The same store the client reads, for callers that need the identity itself. */
    public static synchronized CredentialStore credentials(Context context) {
        get(context);
        return credentials;
    }

    /**
     * Best-effort device identity: {@code ANDROID_ID}, or
     * {@code "unknown-device"} when it is missing or empty.
     */
    public static String deviceId(Context context) {
        final String id = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Every device without an ANDROID_ID shares the same fallback id.
        return (id == null || id.isEmpty()) ? "unknown-device" : id;
    }
}
