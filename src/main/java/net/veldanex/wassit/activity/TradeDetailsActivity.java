/*
 * Applies the saved language and font, then decodes the trade from the intent's JSON. The title is
 * built from the trade's id. The screen then joins a two-tab TabLayout to a ViewPager whose
 * adapter is given the trade. Two listeners keep the tabs and the pager in step, so a swipe moves
 * the selected tab and a tab tap moves the page.
 */
package net.veldanex.wassit.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.wassit.R;
import net.veldanex.wassit.adapter.TabLayoutAdapter;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.model.Trade;

/**
 * Shows the trade passed as JSON in the "trade" extra in two tabs: its messages and its details.
 * The tabs set this activity's result, which reaches the trades list.
 */
public class TradeDetailsActivity extends AppCompatActivity {
    private PrefManager prefManager;
    private Trade trade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // Never null, so the equals call below cannot fail.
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

        // Process-wide default, shared with any screen this one opens.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Decoded before the title is set, because the title needs the id. For example, id 1 with
        // the English strings gives "Trade #1".
        trade = new Gson().fromJson(getIntent().getStringExtra("trade"), Trade.class);

        setContentView(R.layout.activity_trade_details);
        setTitle(getString(R.string.trade_details) + " #" + trade.getId());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Order matters: tab 0 is messages and tab 1 is details, and the adapter below is sized
        // from the tab count, so both tabs must exist before it is built.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.messages));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.details));

        ViewPager viewPager = findViewById(R.id.pager);
        // The adapter receives this activity, the fragment manager, the count of 2 and the decoded
        // trade.
        viewPager.setAdapter(new TabLayoutAdapter(this, getSupportFragmentManager(), tabLayout.getTabCount(), trade));
        // A page change, such as a swipe, selects the matching tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // A tab selection moves the pager to that page.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back behaviour. Any result the tabs set still reaches the trades list.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
