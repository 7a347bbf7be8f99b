/*
 * Checks the trade details tab against the stub server's trade rules: which actions each party
 * sees in each state, what a tap changes, and how feedback is shown and replaced. A tap counts as
 * done once the activity's result becomes RESULT_OK, and the trade is then read back over REST.
 * Push tests wait until the screen's two connections have subscribed to the trade's channel before
 * acting, and check that those connections go away when the screen is destroyed.
 */
package net.veldanex.wassit.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.veldanex.wassit.R;
import net.veldanex.wassit.StubTest;
import net.veldanex.wassit.activity.TradeDetailsActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class TradeDetailsFragmentTest extends StubTest {
    /**
     * Short aliases keep the visibility tables below readable.
     */
    private static final int V = View.VISIBLE, G = View.GONE;
    private static final int[] ACTIONS = {R.id.mark_as_paid, R.id.cancel_trade, R.id.feedback_area, R.id.submit_feedback};

    /**
     * Visibilities in ACTIONS order, so the result compares directly with a row of a table.
     */
    private int[] shownActions(Activity activity) {
        int[] shown = new int[ACTIONS.length];
        for (int i = 0; i < ACTIONS.length; i++) {
            shown[i] = activity.findViewById(ACTIONS[i]).getVisibility();
        }
        return shown;
    }

    private int stateAfterTap(int tradeId, int button) throws Exception {
        String session = logIn("amine");
        TradeDetailsActivity activity = openTrade(tradeId, session);
        activity.findViewById(button).performClick();
        await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        // The stub expands the state into its row of the states table, so the id is read from that
        // object.
        return trade(tradeId, session).getAsJsonObject("state").get("id").getAsInt();
    }

    @Test
    public void actionsFollowTheStateAndTheUsersSide() throws Exception {
        // Seeded trades 1 to 4 are in states 1 to 4, with amine as the client and karim as the
        // offer's owner. Columns: mark as paid, cancel, feedback form, submit feedback.
        int[][] client = {{V, V, G, G}, {G, G, G, G}, {G, V, G, G}, {G, G, V, V}};
        // By the stub's numbering 1 is open, 2 cancelled, 3 paid and 4 completed: the client marks
        // an open trade paid and cancels an open or paid one, the owner only confirms a paid one,
        // and both rate a completed one.
        int[][] owner = {{G, G, G, G}, {G, G, G, G}, {V, G, G, G}, {G, G, V, V}};
        for (String user : new String[] {"amine", "karim"}) {
            String session = logIn(user);
            for (int trade = 1; trade <= 4; trade++) {
                assertArrayEquals(user + " on trade " + trade, (user.equals("amine") ? client : owner)[trade - 1],
                        shownActions(openTrade(trade, session)));
            }
        }
    }

    @Test
    public void clientMarksAnOpenTradePaid() throws Exception {
        // Trade 1 is open, so the client's tap moves it to paid, state 3.
        assertEquals(3, stateAfterTap(1, R.id.mark_as_paid));
    }

    @Test
    public void clientCancelsAPaidTrade() throws Exception {
        // Trade 3 is paid, so the client's cancel makes it cancelled, state 2.
        assertEquals(2, stateAfterTap(3, R.id.cancel_trade));
    }

    @Test
    public void completedTradeTakesFeedbackBesideTheOtherPartys() throws Exception {
        String session = logIn("karim");
        TradeDetailsActivity activity = openTrade(4, session);
        // karim is the owner here, so the other party's feedback on show is amine's.
        await(() -> activity.findViewById(R.id.trader_feedback_area).getVisibility() == V);
        assertEquals("Amine Belkacem", text(activity, R.id.trader_name));
        assertEquals("Smooth trade, thank you.", text(activity, R.id.trader_feedback));
        assertEquals(V, activity.findViewById(R.id.liked).getVisibility());
        assertEquals(G, activity.findViewById(R.id.disliked).getVisibility());

        ((EditText) activity.findViewById(R.id.feedback)).setText("Slow to confirm");
        ((RadioGroup) activity.findViewById(R.id.rate)).check(R.id.dislike);
        activity.findViewById(R.id.submit_feedback).performClick();
        await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        // A second submission replaces karim's feedback on the trade instead of adding one, so the
        // reopened form holds the new text and rating and its button offers an update.
        TradeDetailsActivity reopened = openTrade(4, session);
        await(() -> text(reopened, R.id.feedback).equals("Slow to confirm"));
        assertEquals(R.id.dislike, ((RadioGroup) reopened.findViewById(R.id.rate)).getCheckedRadioButtonId());
        assertEquals(context.getString(R.string.update_feedback), ((Button) reopened.findViewById(R.id.submit_feedback)).getText().toString());
    }

    @Test
    public void ownersConfirmationShowsWithoutATap() throws Exception {
        TradeDetailsActivity activity = openTrade(3, logIn("amine"));
        // The stub only pushes to connections that are already subscribed, so the PUT must wait
        // for both of the screen's subscriptions.
        await(() -> stub.subscribers("3") == 2);
        // A PUT with karim's session is the owner confirming a paid trade, which completes it and
        // pushes a system message.
        call("PUT", "trades/3", session("karim"));
        await(() -> text(activity, R.id.state).equals("Completed"));
        assertArrayEquals(new int[] {G, G, V, V}, shownActions(activity));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void leavingTheTradeClosesItsPushConnections() throws Exception {
        ActivityController<TradeDetailsActivity> screen = tradeScreen(tradeIntent(1, logIn("amine")));
        await(() -> stub.subscribers("1") == 2);
        screen.pause().stop().destroy();
        await(() -> stub.subscribers("1") == 0);
    }

    @Test
    public void answersThatArriveAfterLeavingAreDropped() throws Exception {
        ActivityController<TradeDetailsActivity> screen = tradeScreen(tradeIntent(1, logIn("amine")));
        Activity activity = screen.get();
        activity.findViewById(R.id.mark_as_paid).performClick();
        ((TextView) ((View) activity.findViewById(R.id.send).getParent()).findViewById(R.id.message)).setText("Sent");
        activity.findViewById(R.id.send).performClick();
        screen.pause().stop().destroy();
        // There is no assertion: the test fails only if handling an answer that arrives after
        // destroy() throws.
        idle(1000);
    }
}
