/*
 * Applies the saved language and font the same way the login screen does. It then decodes one
 * offer from the intent's JSON with Gson and fills six text views from it. It makes no network
 * call, so it shows the offer exactly as the caller serialized it.
 */
package net.veldanex.wassit.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

import net.veldanex.wassit.R;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.model.Offer;

/**
 * Shows the offer passed as JSON in the "offer" extra.
 */
public class OfferDetailsActivity extends AppCompatActivity {
    private PrefManager prefManager;
    private Offer offer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        // Never null, so the Arabic check below is safe.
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

        // Process-wide, so screens opened later share this locale.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Must run before setContentView so the title and layout strings use the new locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_offer_details);
        setTitle(getString(R.string.offer_details));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The caller must put the offer as JSON under "offer", with its user, both methods and
        // currency filled in, because each of them is read below. The price is shown as a whole
        // number followed by the dzd string, so 245 becomes "245 DZD". The currency is shown as
        // name, dash, symbol, for example "Euro - €".
        offer = new Gson().fromJson(getIntent().getStringExtra("offer"), Offer.class);

        ((TextView) findViewById(R.id.user)).setText(offer.getUser().getName());
        ((TextView) findViewById(R.id.sell_method)).setText(offer.getSellMethod().getName());
        ((TextView) findViewById(R.id.buy_method)).setText(offer.getBuyMethod().getName());
        ((TextView) findViewById(R.id.price)).setText(offer.getPrice() + " " + getString(R.string.dzd));
        ((TextView) findViewById(R.id.currency)).setText(offer.getCurrency().getName() + " - " + offer.getCurrency().getSymbol());
        ((TextView) findViewById(R.id.date)).setText(offer.getDate());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back behaviour for the up arrow, returning to the offers list.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets the font interceptor that was set up in onCreate act on this screen's inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
