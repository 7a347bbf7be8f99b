/*
 * Shows a user profile that arrives as JSON in the "user" extra: the name, an @username and a
 * signed, coloured feedback score, plus two lists loaded from the server. These are the offers and
 * the feedback entries tied to that user's id. getOffers and getFeedback are both queued at the
 * end of onCreate and follow the same pattern. Each one toggles its own progress bar and list,
 * then replaces its own list field and adapter when the response arrives, so the two loads never
 * share views or data. Tapping an offer opens its details if the viewer is logged in, or else the
 * login screen for a result. The Volley queue is stopped in onDestroy.
 */
package net.veldanex.wassit.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.veldanex.wassit.R;
import net.veldanex.wassit.adapter.FeedbackAdapter;
import net.veldanex.wassit.adapter.OfferAdapter;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.helper.RecyclerItemClickListener;
import net.veldanex.wassit.model.Feedback;
import net.veldanex.wassit.model.Offer;
import net.veldanex.wassit.model.User;

public class UserProfileActivity extends AppCompatActivity {
    private PrefManager prefManager;
    private RequestQueue queue;
    private Gson gson;
    private User user;
    private TextView name, username, feedback;
    private RecyclerView activeOffersRecyclerView, feedbackRecyclerView;
    private ProgressBar activeOffersProgress, feedbackProgress;
    private List<Offer> offersList;
    private List<Feedback> feedbackList;
    private RecyclerView.LayoutManager activeOffersLayoutManager, feedbackLayoutManager;
    private OfferAdapter offerAdapter;
    private FeedbackAdapter feedbackAdapter;
    /**
     * Request code passed when the login screen is opened from an offer tap made while logged out.
     */
    private final static int LOGIN_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        queue = Volley.newRequestQueue(this);
        gson = new Gson();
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
            myLocale = new Locale(lang);
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            new CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Montserrat.ttf")
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }

        // The default locale and resource configuration are set before setContentView, so the
        // layout and getString calls resolve in the selected language.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_user_profile);
        setTitle(getString(R.string.user_profile));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The caller must supply the "user" extra; with no extra, Gson returns null and the
        // following user calls throw a NullPointerException.
        user = gson.fromJson(getIntent().getStringExtra("user"), User.class);

        activeOffersRecyclerView = findViewById(R.id.active_offers_recycler_view);
        feedbackRecyclerView = findViewById(R.id.feedback_recycler_view);
        activeOffersProgress = findViewById(R.id.active_offers_progress);
        feedbackProgress = findViewById(R.id.feedback_progress);
        name = findViewById(R.id.name);
        username = findViewById(R.id.username);
        feedback = findViewById(R.id.feedback);

        name.setText(user.getName());
        username.setText("@" + user.getUsername());

        // A positive score gets a plus sign and green, so 5 shows as "+5"; zero shows "0" in the
        // default colour; a negative value keeps its own minus sign, so -3 shows as "-3" in red.
        if (user.getFeedback() > 0) {
            feedback.setText("+" + user.getFeedback());
            feedback.setTextColor(getResources().getColor(R.color.green));
        } else if (user.getFeedback() == 0) {
            feedback.setText(String.valueOf(user.getFeedback()));
        } else {
            feedback.setText(String.valueOf(user.getFeedback()));
            feedback.setTextColor(getResources().getColor(R.color.red));
        }

        // Each RecyclerView needs its own LayoutManager, because one manager can be attached to
        // only one RecyclerView at a time.
        activeOffersLayoutManager = new GridLayoutManager(this, 1);
        feedbackLayoutManager = new GridLayoutManager(this, 1);

        activeOffersRecyclerView.setLayoutManager(activeOffersLayoutManager);
        activeOffersRecyclerView.setItemAnimator(new DefaultItemAnimator());
        feedbackRecyclerView.setLayoutManager(feedbackLayoutManager);
        feedbackRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Only the offers list reacts to taps; feedback rows have no click handling.
        activeOffersRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent event) {
                // When logged in, the tapped offer is serialized into the "offer" extra; position
                // indexes offersList, the list the current offer adapter holds.
                if (prefManager.isLoggedIn()) {
                    startActivity(new Intent(UserProfileActivity.this, OfferDetailsActivity.class).putExtra("offer", gson.toJson(offersList.get(position))));
                } else {
                    // A logged-out viewer is sent to log in instead of seeing the offer's details.
                    startActivityForResult(new Intent(UserProfileActivity.this, LoginActivity.class), LOGIN_REQUEST_CODE);
                }
            }
        }));

        // Both requests are queued back to back and may finish in either order, which works
        // because each callback touches only its own progress bar, list, list field and adapter.
        getOffers();
        getFeedback();
    }

    private void getOffers() {
        activeOffersProgress.setVisibility(View.VISIBLE);
        activeOffersRecyclerView.setVisibility(View.GONE);
        // username and token identify the viewer from PrefManager, while the user parameter is the
        // id of the profile being shown.
        String url = getString(R.string.server_host_api) + "offers?lang=" + prefManager.getSelectedLocale() + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken() + "&user=" + user.getId();
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // The list becomes visible before parsing, so an empty result appears as
                        // an empty list.
                        activeOffersProgress.setVisibility(View.GONE);
                        activeOffersRecyclerView.setVisibility(View.VISIBLE);
                        // Malformed JSON gives an empty list, and so does a "null" or empty body.
                        try {
                            Type listType = new TypeToken<List<Offer>>() {}.getType();
                            offersList = gson.fromJson(response, listType);
                        } catch (Exception ignore) {
                            offersList = new ArrayList<>();
                        }
                        if (offersList == null) {
                            offersList = new ArrayList<>();
                        }
                        // A new adapter is built and attached for every response, replacing
                        // whatever the list showed before.
                        offerAdapter = new OfferAdapter(offersList, UserProfileActivity.this);
                        offerAdapter.notifyDataSetChanged();
                        if (activeOffersRecyclerView != null) {
                            activeOffersRecyclerView.setAdapter(offerAdapter);
                            offerAdapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the spinner is hidden; the offers list stays GONE and
                        // offersList keeps its previous value, which is null before the first
                        // successful load.
                        activeOffersProgress.setVisibility(View.GONE);
                    }
                });
        // With caching off, each request reads current data from the server rather than a stored
        // earlier response.
        getRequest.setShouldCache(false);
        queue.add(getRequest);
    }

    private void getFeedback() {
        feedbackProgress.setVisibility(View.VISIBLE);
        feedbackRecyclerView.setVisibility(View.GONE);
        // The same query shape as getOffers, sent to the feedbacks endpoint for the same profile
        // user id.
        String url = getString(R.string.server_host_api) + "feedbacks?lang=" + prefManager.getSelectedLocale() + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken() + "&user=" + user.getId();
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Shown before parsing, so an empty or unreadable response still leaves an
                        // empty list on screen.
                        feedbackProgress.setVisibility(View.GONE);
                        feedbackRecyclerView.setVisibility(View.VISIBLE);
                        // Parse failures and a "null" or empty body fall back to an empty list so
                        // the adapter still gets a list.
                        try {
                            Type listType = new TypeToken<List<Feedback>>() {}.getType();
                            feedbackList = gson.fromJson(response, listType);
                        } catch (Exception ignore) {
                            feedbackList = new ArrayList<>();
                        }
                        if (feedbackList == null) {
                            feedbackList = new ArrayList<>();
                        }
                        // A fresh adapter is created per response and attached below, swapping the
                        // whole feedback list at once.
                        feedbackAdapter = new FeedbackAdapter(feedbackList, UserProfileActivity.this);
                        feedbackAdapter.notifyDataSetChanged();
                        if (feedbackRecyclerView != null) {
                            feedbackRecyclerView.setAdapter(feedbackAdapter);
                            feedbackAdapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only hide the spinner; the feedback list stays GONE and
                        // feedbackList keeps its earlier value.
                        feedbackProgress.setVisibility(View.GONE);
                    }
                });
        // The cache is turned off here as well, so the feedback list always comes from the
        // network.
        getRequest.setShouldCache(false);
        queue.add(getRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which belong to this instance.
        queue.stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow acts like Back; returning true tells AppCompat the navigation was handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The ViewPump wrapper is what applies the Calligraphy default font set up in onCreate to
        // the views inflated in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
