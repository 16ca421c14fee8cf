/*
 * Holds the app's shared constants (preference key names, the API account, the service base
 * address with its endpoint paths and the preferences file name) and a few static helpers for
 * network work. computeWsseHeader turns a user and password into the X-WSSE value that requests
 * carry. postForState sends a signed JSON POST and reduces the reply to its boolean "state".
 * getActiveNetworkInfo gives the connectivity check callers run before going online. All members
 * are static, so every caller reads and may reassign the same values.
 */
package com.ellalia.android.ellalia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Application configuration settings
 */
public class AppConfig {
    // Keys names in Shared Preferences
    public static String localLanguageKeyName = "localLanguageKey";
    public static String userEmailKeyName = "userEmailKey";
    public static String userFirstNameKeyName = "userFirstNameKey";
    public static String userLastNameKeyName = "userLastNameKey";
    public static String countryCodeKeyName = "countryCodeKey";
    public static String phoneNumKeyName = "phoneNumKey";
    public static String passwordKeyName = "passwordKey";
    public static String verificationKeyName = "verificationKey";
    public static String isFirstTimeKeyName = "isFirstTimeKey";
    public static String shippingAddressKeyName = "shippingAddressKey";
    /**
     * This is a different key from countryCodeKeyName. AppPreferences keeps the selected country
     * under this key and the country code under that one, so the two values never overwrite each
     * other.
     */
    public static String countryCodeValueKeyName = "countryCode";
    public static String deviceTokenKeyName = "deviceToken";
    public static String isUserLoginKeyName = "isUserLoginKey";

    // API username and password for the WSSE header
    public static String apiUsername = "apptranslate";
    public static String apiPassword = "API_PASSWORD_PLACEHOLDER";

    public static String projectNumber = "PROJECT_NUMBER_PLACEHOLDER";
    // End points for API's
    public static String baseUrl = "https://www.lingua-portal.example/service/api/";

    /**
     * Each path is appended straight to baseUrl. baseUrl ends in a slash and the paths start
     * without one, so the joined address has a single separator, and a path's own trailing slash
     * is kept as written.
     */
    public static String allActiveCountriesPath = "allActiveCountries/";
    public static String allActiveLanguagesPath = "allActiveLanguages/";
    public static String registerCustomerPath = "customers/registar/";
    public static String activeCustomersPath = "customers/active";
    public static String forgotPasswordPath = "customers/forgot/password";
    public static String resetPasswordPath = "customers/reset/password";
    public static String accountInfoPath = "account/info/";
    public static String emailAvailablePath = "customers/emailavailable/";
    public static String verifyPath = "verify/";
    public static String trainingRequestsPath = "trainingrequests/";
    public static String interpreterRequestsPath = "interpreterrequests/";
    public static String shippingAddressPath = "customers/shippingaddress/";
    public static String equipmentRequestsPath = "equipmentrequests/";
    public static String interpreterRequestsAltPath = "interpreterrequests/";
    public static String trainingRequestsAltPath = "trainingrequests/";
    public static String translationRequestsPath = "translationrequests/";
    public static String translationUploadPath = "translationrequests/upload";
    public static String translationOfferReplyPath = "translationrequests/offer/reply";
    public static String registerDevicePath = "customers/register/device/android";
    public static String unregisterDevicePath = "customers/unregister/device";
    public static String downloadUrlPath = "getdownloadurl/translationrequests/";

    /**
     * AppPreferences opens this file in private mode, and every key name above, pinCodeKey
     * included, is a key inside it.
     */
    public static String preferencesFileName = "ellaLiaPreferences";
    public static String pinCodeKey = "pinCodeKey";

    /**
     * Builds the X-WSSE value from a user name and the Base64 text of the password's SHA-1 digest;
     * the header text itself comes from Credentials.buildHeader. pwd must not be null, since
     * getBytes on null throws a NullPointerException that the catch here does not handle. The
     * password bytes use the platform default charset.
     */
    public static String computeWsseHeader(String user, String pwd) {

        byte[] hashedPassword = null;
        String password = null;
        try {
            // Generate a SHA-1 hash of the password.
            hashedPassword = MessageDigest.getInstance("SHA-1").digest(pwd.getBytes());
            // Base64-encode the resulting hash. Do not wrap lines.
            password = Base64.encodeToString(hashedPassword, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 were unavailable, password stays null and the header is still built from it
            // instead of the call failing.
            e.printStackTrace();
        }

        Credentials credentials = new Credentials(user, password);
        return credentials.buildHeader();
    }

    /**
     * POSTs body as JSON, signed with the X-WSSE header given, and returns the "state" of a 200
     * answer; any other answer or a failure gives false. Runs on the calling thread, so call it
     * off the main thread.
     */
    public static boolean postForState(String url, String wsseHeader, JSONObject body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-WSSE", wsseHeader);
            conn.setRequestMethod("POST");
            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
            os.write(body.toString());
            os.flush();

            // Any status other than 200 returns false before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println(conn.getResponseMessage());
                return false;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            br.close();
            // A body that is not a JSON object, or that has no boolean "state", throws here and
            // ends as false through the catch below.
            return new JSONObject(sb.toString()).getBoolean("state");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Get active internet connection.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // Returns null when no network is active, and callers read null as offline. A non-null
        // result only shows that a network exists, not that the server answers.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Get the storage directory used in the app.
     */
    public static String getStorageDirectory() {
        // Only builds the path string from the external storage root plus the hidden ".ST" folder;
        // it does not create the folder.
        return Environment.getExternalStorageDirectory() + "/.ST/";
    }
}
