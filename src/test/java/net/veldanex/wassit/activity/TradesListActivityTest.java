/*
 * Checks the trades list against the stub server. The first test loads the user's trades, opens a
 * tapped row and reloads after a RESULT_OK from the details screen. The second checks that an
 * empty answer gives an empty list. Volley answers arrive on the main looper, so each test waits
 * on it.
 */
package net.veldanex.wassit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import net.veldanex.wassit.R;
import net.veldanex.wassit.StubTest;
import net.veldanex.wassit.model.Trade;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TradesListActivityTest extends StubTest {

    /**
     * Reads the state text of a row that is currently laid out, not of an adapter position.
     */
    private static String state(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void listsOwnTradesOpensATappedOneAndReloadsOnOk() throws Exception {
        String session = logIn("amine");
        TradesListActivity activity = Robolectric.buildActivity(TradesListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits for all four of amine's trades and for at least one laid-out row, since tapping
        // needs a child view.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);
        // The state text is the trade's id, a dash, then its state name.
        assertEquals("1 - Open", state(list, 0));

        tap(list, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TradeDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the whole trade as JSON under "trade".
        assertEquals(1, new Gson().fromJson(details.getStringExtra("trade"), Trade.class).getId());

        // Cancels trade 1 directly through the API, so only a reload can show the change.
        call("DELETE", "trades/1", session);
        // Stands in for the details screen closing with RESULT_OK, which must trigger that reload.
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
        await(() -> list.getChildCount() > 0 && state(list, 0).equals("1 - Cancelled"));

        // The up arrow must finish the list.
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyAnswerListsNoTrades() throws Exception {
        logIn("amine");
        // The server is swapped before the activity is built, so its first request gets the empty
        // body.
        answerEmpty();
        RecyclerView list = Robolectric.buildActivity(TradesListActivity.class).setup().get().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null);
        // An empty answer must give an adapter with zero items, not an error.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
