/*
 * Fetches a list of trades from the server, with the query flag my_trades=true, and shows them in
 * a one-column list, localised to the language saved in PrefManager. onCreate sets the locale and
 * default font, builds the layout, wires row taps, and then calls getTrades. getTrades hides the
 * list behind a progress bar, sends an uncached GET, and on success replaces tradesList and the
 * adapter together. A tapped row opens the details screen for a result, and a RESULT_OK return
 * calls getTrades again. The Volley queue is created per instance and stopped in onDestroy.
 */
package net.veldanex.wassit.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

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
import net.veldanex.wassit.adapter.TradeAdapter;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.helper.RecyclerItemClickListener;
import net.veldanex.wassit.model.Trade;

public class TradesListActivity extends AppCompatActivity {
    private PrefManager prefManager;
    private RequestQueue queue;
    private Gson gson;
    private ProgressBar progress;
    private RecyclerView recyclerView;
    private List<Trade> tradesList;
    private RecyclerView.LayoutManager mLayoutManager;
    private TradeAdapter tradeAdapter;
    /**
     * Identifies the details screen's result in onActivityResult, so it only needs to be distinct
     * among this activity's requests.
     */
    private final static int TRADE_DETAILS_REQUEST_CODE = 1;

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
            // Runs before setContentView so that the layout inflated below already picks up the
            // chosen default font.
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

        // The locale is applied before setContentView and getString, so layout text and the title
        // resolve in the chosen language; for example "ar" becomes ar_DZ, while "fr" becomes a
        // plain fr locale with no region.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_trades_list);
        setTitle(getString(R.string.trades_list));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        progress = findViewById(R.id.progress);

        // A span count of 1 makes the grid behave as a single-column vertical list.
        mLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, MotionEvent event) {
                // Taps made while logged out are ignored here.
                if (prefManager.isLoggedIn()) {
                    // position indexes tradesList, which is the same list the attached adapter was
                    // built from, so the tapped row and the serialized trade match; the trade
                    // travels as JSON in the "trade" extra.
                    startActivityForResult(new Intent(TradesListActivity.this, TradeDetailsActivity.class).putExtra("trade", gson.toJson(tradesList.get(position))), TRADE_DETAILS_REQUEST_CODE);
                }
            }
        }));

        getTrades();

    }

    /**
     * Safe to call again after a return from details, because each response replaces both the list
     * and the adapter rather than merging into them.
     */
    private void getTrades() {
        progress.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // The query carries the saved language, username and session token, followed by
        // my_trades=true.
        String url = getString(R.string.server_host_api) + "trades?lang=" + prefManager.getSelectedLocale() + "&username=" + prefManager.getUsername() + "&token=" + prefManager.getSessionToken() + "&my_trades=true";
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // The list is made visible before parsing, so an empty or failed parse
                        // still shows an empty list rather than nothing.
                        progress.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // An unparsable body falls back to an empty list, and so does a body of
                        // "null" or an empty string, for which Gson returns null.
                        try {
                            Type listType = new TypeToken<List<Trade>>() {}.getType();
                            tradesList = gson.fromJson(response, listType);
                        } catch (Exception ignore) {
                            tradesList = new ArrayList<>();
                        }
                        if (tradesList == null) {
                            tradesList = new ArrayList<>();
                        }
                        // A fresh adapter is made for every response and attached below, which
                        // swaps the whole list on a reload.
                        tradeAdapter = new TradeAdapter(tradesList, TradesListActivity.this);
                        tradeAdapter.notifyDataSetChanged();
                        if (recyclerView != null) {
                            recyclerView.setAdapter(tradeAdapter);
                            tradeAdapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the spinner is hidden; the RecyclerView stays GONE, and
                        // tradesList keeps whatever an earlier load left in it.
                        progress.setVisibility(View.GONE);
                    }
                });
        // Turning off the Volley cache makes each reload go to the network, so a trade changed on
        // the details screen shows up at once.
        getRequest.setShouldCache(false);
        queue.add(getRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the details screen triggers a reload; backing out leaves
        // the list as it is.
        if (requestCode == TRADE_DETAILS_REQUEST_CODE && resultCode == RESULT_OK) {
            getTrades();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which belong to this instance.
        queue.stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow behaves like Back, returning to whichever screen opened this one; returning
        // true marks the event as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept inflation, which is what makes the
        // Calligraphy font settings from onCreate take effect.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
