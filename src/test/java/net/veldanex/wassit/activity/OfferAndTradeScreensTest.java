/*
 * Checks both detail screens with data fetched from the stub server. The offer screen gets an
 * offer's JSON as the list would pass it and must show each field formatted. The trade screen must
 * show its id in the title, two tabs and a pager that stays in step with them.
 */
package net.veldanex.wassit.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import net.veldanex.wassit.R;
import net.veldanex.wassit.StubTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfferAndTradeScreensTest extends StubTest {

    @Test
    public void offerDetailsShowTheOffer() throws Exception {
        // Lists user 2's offers with amine's session and passes the first one on unchanged as
        // JSON.
        String offer = JsonParser.parseString(call("GET", "offers", logIn("amine") + "&user=2")).getAsJsonArray().get(0).toString();
        Intent intent = new Intent(context, OfferDetailsActivity.class).putExtra("offer", offer);
        OfferDetailsActivity activity = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get();
        assertEquals("Karim Haddad", text(activity, R.id.user));
        assertEquals("CCP", text(activity, R.id.sell_method));
        assertEquals("Cash", text(activity, R.id.buy_method));
        // The integer price with the dzd string appended.
        assertEquals("245 DZD", text(activity, R.id.price));
        // Currency name, a dash, then its symbol.
        assertEquals("Euro - €", text(activity, R.id.currency));
        assertEquals("2026-11-02", text(activity, R.id.date));
    }

    @Test
    public void tradeScreenShowsMessagesAndDetailsTabs() throws Exception {
        TradeDetailsActivity activity = openTrade(1, logIn("amine"));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Built from the trade's id, which is decoded before the title is set.
        assertEquals("Trade #1", activity.getTitle().toString());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Messages", tabs.getTabAt(0).getText().toString());
        assertEquals("Details", tabs.getTabAt(1).getText().toString());
        // The adapter was sized from the tab count, so both counts are 2.
        assertEquals(2, pager.getAdapter().getCount());

        // Selecting a tab must move the pager.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        // The details page shows the trade's state name.
        assertEquals("Open", text(activity, R.id.state));
        // The reverse direction: a page change must select the matching tab.
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}
