/*
 * Keeps the device's enrolment, access token and station binding in one encrypted preferences
 * file, with a getter and setter per value. Enrolment and binding are separate key groups with
 * their own presence checks and clear methods, and clearAll wipes both along with the token. Every
 * write goes through apply(), so the in-memory value changes at once and the disk write follows
 * asynchronously.
 */
package com.garbevia.bestring.kds.auth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class CredentialStore {
   /**
    * Name of the preferences file; changing it would leave values already stored in the old file
    * unread.
    */
   private static final String FILE = "kds_credentials";
   private static final String KEY_DEVICE_CREDENTIAL = "deviceCredential";
   private static final String KEY_DEVICE_ID = "deviceId";
   private static final String KEY_COMPANY_ID = "companyId";
   private static final String KEY_LOCATION_ID = "locationId";
   private static final String KEY_ACCESS_TOKEN = "accessToken";
   private static final String KEY_BOUND_COMPANY_ID = "boundCompanyId";
   private static final String KEY_BOUND_COMPANY_NAME = "boundCompanyName";
   private static final String KEY_BOUND_EVENT_ID = "boundEventId";
   private static final String KEY_BOUND_EVENT_NAME = "boundEventName";
   private static final String KEY_BOUND_LOCATION_ID = "boundLocationId";
   private static final String KEY_BOUND_LOCATION_NAME = "boundLocationName";
   private final SharedPreferences prefs;

   /**
    * Uses the application context, and throws IllegalStateException when encrypted storage cannot
    * be opened.
    */
   public CredentialStore(Context context) {
      this.prefs = open(context.getApplicationContext());
   }

   /**
    * Uses the given preferences as they are, adding no encryption of its own.
    */
   public CredentialStore(SharedPreferences prefs) {
      this.prefs = prefs;
   }

   /**
    * Key names are encrypted with AES256-SIV and values with AES256-GCM under an AES256-GCM master
    * key; any security or I/O failure is rethrown unchecked with its cause.
    */
   private static SharedPreferences open(Context context) {
      try {
         MasterKey masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
         return EncryptedSharedPreferences.create(context, FILE, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
      } catch (GeneralSecurityException | IOException e) {
         throw new IllegalStateException("Secure credential storage is unavailable", e);
      }
   }

   /**
    * Checks only the credential key, so device id, company and location may still be absent.
    */
   public boolean isEnrolled() {
      return this.prefs.getString(KEY_DEVICE_CREDENTIAL, null) != null;
   }

   /**
    * One edit for the four enrolment values; the access token and binding are left untouched.
    */
   public void saveEnrolment(String deviceCredential, String deviceId, long companyId, long locationId) {
      this.prefs.edit().putString(KEY_DEVICE_CREDENTIAL, deviceCredential).putString(KEY_DEVICE_ID, deviceId).putLong(KEY_COMPANY_ID, companyId).putLong(KEY_LOCATION_ID, locationId).apply();
   }

   public String getDeviceCredential() {
      return this.prefs.getString(KEY_DEVICE_CREDENTIAL, null);
   }

   public String getDeviceId() {
      return this.prefs.getString(KEY_DEVICE_ID, null);
   }

   /**
    * Returns 0 when nothing was saved, as do getCompanyId and getBoundCompanyId.
    */
   public long getLocationId() {
      return this.prefs.getLong(KEY_LOCATION_ID, 0L);
   }

   public String getAccessToken() {
      return this.prefs.getString(KEY_ACCESS_TOKEN, null);
   }

   public void saveAccessToken(String accessToken) {
      this.prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
   }

   public void clearAccessToken() {
      this.prefs.edit().remove(KEY_ACCESS_TOKEN).apply();
   }

   public long getCompanyId() {
      return this.prefs.getLong(KEY_COMPANY_ID, 0L);
   }

   /**
    * Keyed on the event id alone; since putString with null removes a key, a binding saved with a
    * null event id reads as unbound.
    */
   public boolean isBound() {
      return this.prefs.getString(KEY_BOUND_EVENT_ID, null) != null;
   }

   /**
    * The bound location id is a string under its own key, separate from the numeric enrolment
    * location id.
    */
   public void saveStationBinding(long companyId, String companyName, String eventId, String eventName, String locationId, String locationName) {
      this.prefs.edit().putLong(KEY_BOUND_COMPANY_ID, companyId).putString(KEY_BOUND_COMPANY_NAME, companyName).putString(KEY_BOUND_EVENT_ID, eventId).putString(KEY_BOUND_EVENT_NAME, eventName).putString(KEY_BOUND_LOCATION_ID, locationId).putString(KEY_BOUND_LOCATION_NAME, locationName).apply();
   }

   public long getBoundCompanyId() {
      return this.prefs.getLong(KEY_BOUND_COMPANY_ID, 0L);
   }

   public String getBoundCompanyName() {
      return this.prefs.getString(KEY_BOUND_COMPANY_NAME, null);
   }

   public String getBoundEventId() {
      return this.prefs.getString(KEY_BOUND_EVENT_ID, null);
   }

   public String getBoundEventName() {
      return this.prefs.getString(KEY_BOUND_EVENT_NAME, null);
   }

   public String getBoundLocationId() {
      return this.prefs.getString(KEY_BOUND_LOCATION_ID, null);
   }

   public String getBoundLocationName() {
      return this.prefs.getString(KEY_BOUND_LOCATION_NAME, null);
   }

   /**
    * Drops the six binding keys together, keeping enrolment and the access token.
    */
   public void clearStationBinding() {
      this.prefs.edit().remove(KEY_BOUND_COMPANY_ID).remove(KEY_BOUND_COMPANY_NAME).remove(KEY_BOUND_EVENT_ID).remove(KEY_BOUND_EVENT_NAME).remove(KEY_BOUND_LOCATION_ID).remove(KEY_BOUND_LOCATION_NAME).apply();
   }

   public void clearAll() {
      this.prefs.edit().clear().apply();
   }
}
