/*
 * Wraps one private SharedPreferences file that holds the language, the username and the session
 * token. Setters use apply, so a value is readable at once in this process while the disk write
 * finishes later. A session counts as present only when a token is stored.
 */
package net.veldanex.wassit.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Keeps the session and the chosen language in the app's shared preferences.
 */
public class PrefManager {
    private static final String PREF_NAME = "wassit";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        // Instances are cheap: each one reads the same file, so screens can create their own.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The chosen language, or the device's while none is chosen; never null.
     */
    public String getSelectedLocale() {
        return pref.getString(KEY_LOCALE, Locale.getDefault().getLanguage());
    }

    public String getUsername() {
        // Null until a login has stored one.
        return pref.getString(KEY_USERNAME, null);
    }

    public void setUsername(String username) {
        pref.edit().putString(KEY_USERNAME, username).apply();
    }

    public String getSessionToken() {
        return pref.getString(KEY_TOKEN, null);
    }

    public void setSessionToken(String token) {
        // Same write path as setUsername. LoginActivity stores the username first, then the token.
        pref.edit().putString(KEY_TOKEN, token).apply();
    }

    public boolean isLoggedIn() {
        // Checks only the token; the username plays no part.
        return getSessionToken() != null;
    }
}
