/*
 * Wraps the app's private preferences file, named by AppConfig.preferencesFileName, in typed
 * getters and setters, one pair per stored value, with each key name taken from AppConfig. Every
 * setter writes one value and commits it at once. Every getter returns the stored value, or a
 * default when the key was never written. Instances keep no copies of their own, so separate
 * instances read and write the same stored values.
 */
package com.ellalia.android.ellalia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences helper class.
 */
public class AppPreferences {

    /**
     * Opened once in the constructor; all reads and writes below go through it.
     */
    private SharedPreferences preferences;
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(AppConfig.preferencesFileName, Context.MODE_PRIVATE);
    }

    public void setPinCode(String pin) {
        // commit writes on the calling thread and returns a success flag, which this setter and
        // every one below ignore. Passing null to putString removes the key, so the getter then
        // returns its default again.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.pinCodeKey, pin);
        editor.commit();
    }

    public String getPinCode() {
        // Returns null when nothing has been stored; every String getter below shares this null
        // default.
        return preferences.getString(AppConfig.pinCodeKey, null);
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.passwordKeyName, password);
        editor.commit();
    }

    public String getPassword() {
        return preferences.getString(AppConfig.passwordKeyName, null);
    }

    public void setVerificationCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.verificationKeyName, code);
        editor.commit();
    }

    public String getVerificationCode() {
        return preferences.getString(AppConfig.verificationKeyName, null);
    }

    public void setUserEmail(String email) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.userEmailKeyName, email);
        editor.commit();
    }

    public String getUserEmail() {
        return preferences.getString(AppConfig.userEmailKeyName, null);
    }

    public void setUserFirstName(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.userFirstNameKeyName, name);
        editor.commit();
    }

    public String getUserFirstName() {
        return preferences.getString(AppConfig.userFirstNameKeyName, null);
    }

    public void setUserLastName(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.userLastNameKeyName, name);
        editor.commit();
    }

    public String getUserLastName() {
        return preferences.getString(AppConfig.userLastNameKeyName, null);
    }

    public void setCountryCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.countryCodeKeyName, code);
        editor.commit();
    }

    public String getCountryCode() {
        return preferences.getString(AppConfig.countryCodeKeyName, null);
    }

    public void setSelectedCountry(String country) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored under countryCodeValueKeyName, a different key from the one setCountryCode uses,
        // so the code and the selected country are kept apart.
        editor.putString(AppConfig.countryCodeValueKeyName, country);
        editor.commit();
    }

    public String getSelectedCountry() {
        return preferences.getString(AppConfig.countryCodeValueKeyName, null);
    }

    public void setPhoneNumber(String number) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.phoneNumKeyName, number);
        editor.commit();
    }

    public String getPhoneNumber() {
        return preferences.getString(AppConfig.phoneNumKeyName, null);
    }

    public void setFirstTime(boolean isFirstTime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AppConfig.isFirstTimeKeyName, isFirstTime);
        editor.commit();
    }

    public boolean isFirstTime() {
        // Defaults to true, so a fresh install, or one whose data was cleared, counts as a first
        // run until setFirstTime(false) is stored.
        return preferences.getBoolean(AppConfig.isFirstTimeKeyName, true);
    }

    public void setShippingAddress(String address) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.shippingAddressKeyName, address);
        editor.commit();
    }

    public String getShippingAddress() {
        return preferences.getString(AppConfig.shippingAddressKeyName, null);
    }

    public void setDeviceToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.deviceTokenKeyName, token);
        editor.commit();
    }

    public String getDeviceToken() {
        return preferences.getString(AppConfig.deviceTokenKeyName, null);
    }

    public void setUserLoggedIn(boolean isLogged) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(AppConfig.isUserLoginKeyName, isLogged);
        editor.commit();
    }

    public boolean isUserLoggedIn() {
        // Defaults to false, so a user with no stored flag is treated as logged out.
        return preferences.getBoolean(AppConfig.isUserLoginKeyName, false);
    }

    public void setLocalLanguage(String language) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(AppConfig.localLanguageKeyName, language);
        editor.commit();
    }

    public String getLocalLanguage() {
        return preferences.getString(AppConfig.localLanguageKeyName, null);
    }
}
