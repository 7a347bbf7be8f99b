/*
 * Reads the saved language, sets the process locale and the font interceptor, and only then
 * inflates the login form, so that its strings and fonts follow the choice. A tap posts the
 * username and password through a Volley queue that this activity owns. On success the answer's
 * username and token go into PrefManager and the result is set to RESULT_OK. The trades list opens
 * only when no caller waits for a result. On failure the button comes back and a toast shows.
 */
package net.veldanex.wassit.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.veldanex.wassit.R;
import net.veldanex.wassit.helper.PrefManager;

/**
 * Logs the user in and stores the session. Opened for a result, it returns RESULT_OK; opened as
 * the launcher, it goes on to the user's trades.
 */
public class LoginActivity extends AppCompatActivity {
    private PrefManager prefManager;
    /**
     * Created in onCreate and stopped in onDestroy, so requests from this screen never outlive it.
     */
    private RequestQueue queue;
    private EditText username, password;
    private Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        queue = Volley.newRequestQueue(this);
        // Never null, so the equals call below cannot fail on a missing preference.
        String lang = prefManager.getSelectedLocale();
        Locale myLocale;
        // Arabic uses the Algerian region and its own font
        if(lang.equals("ar")){
            myLocale = new Locale("ar", "DZ");
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Tajawal.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }else {
            // Only the language is set, so "fr" gives a locale with no region.
            myLocale = new Locale(lang);
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Montserrat.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }

        // Changes the default for the whole process, so date and number formats elsewhere in the
        // app follow it too.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Comes after the locale update so the layout's strings resolve in the chosen language.
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.login));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Posts the form; the answer holds the session's username and token.
     */
    private void login() {
        // Stops a second tap from sending a second request while the first is pending. Only the
        // error listener enables it again, because success finishes the screen.
        login.setEnabled(false);
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, getString(R.string.server_host_api) + "login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The answer must be a JSON object with string fields username and token.
                        // The stored token is what isLoggedIn later checks.
                        JsonObject session = JsonParser.parseString(response).getAsJsonObject();
                        prefManager.setUsername(session.get("username").getAsString());
                        prefManager.setSessionToken(session.get("token").getAsString());
                        // Set before finish so that a caller started for a result receives
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        // Null when this screen was started with startActivity and not for a
                        // result. In that case nothing else would follow the login, so the trades
                        // list is opened.
                        if (getCallingActivity() == null) {
                            startActivity(new Intent(LoginActivity.this, TradesListActivity.class));
                        }
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, whether a refused login with a non-2xx status or a network
                // failure, leads to the same toast and a chance to retry.
                login.setEnabled(true);
                Toast.makeText(LoginActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("username", username.getText().toString());
                params.put("password", password.getText().toString());
                return params;
            }
        };

        // No stored answer is reused or saved, so every attempt reaches the server.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which belong to this instance.
        queue.stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts as Back. With no result set, a waiting caller gets RESULT_CANCELED.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that ViewPump's font interceptor applies when views are
        // inflated.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
