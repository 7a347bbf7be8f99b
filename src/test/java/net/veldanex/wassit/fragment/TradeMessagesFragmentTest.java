/*
 * Checks the chat tab of a trade screen: sending a message, receiving the other party's message
 * over push, and handling an empty server answer. Row counts come from the messages list's adapter
 * and are read after waiting, because messages load asynchronously.
 */
package net.veldanex.wassit.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import net.veldanex.wassit.R;
import net.veldanex.wassit.StubTest;
import net.veldanex.wassit.activity.TradeDetailsActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TradeMessagesFragmentTest extends StubTest {

    private static int shown(Activity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.messages)).getAdapter();
        // -1 stands for no adapter yet, so a wait for 0 or 3 cannot pass before the list has
        // loaded.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    @Test
    public void sendsNonEmptyTextAndListsIt() throws Exception {
        String session = logIn("amine");
        TradeDetailsActivity activity = openTrade(1, session);
        await(() -> shown(activity) == 3);

        // This first tap has an empty field and must send nothing; otherwise the store would hold
        // five messages.
        activity.findViewById(R.id.send).performClick();
        EditText message = ((View) activity.findViewById(R.id.send).getParent()).findViewById(R.id.message);
        message.setText("Transfer sent");
        activity.findViewById(R.id.send).performClick();
        await(() -> shown(activity) == 4);

        JsonArray stored = JsonParser.parseString(call("GET", "messages", session + "&trade=1")).getAsJsonArray();
        assertEquals(4, stored.size());
        assertEquals("Transfer sent", stored.get(3).getAsJsonObject().get("content").getAsString());
        assertEquals("", message.getText().toString());
    }

    @Test
    public void otherPartysMessageShowsWithoutATap() throws Exception {
        TradeDetailsActivity activity = openTrade(1, logIn("amine"));
        // Waiting for two subscribers makes sure the push for the POST below reaches the screen.
        await(() -> shown(activity) == 3 && stub.subscribers("1") == 2);
        call("POST", "messages", session("karim") + "&trade=1&content=Received");
        await(() -> shown(activity) == 4);
    }

    @Test
    public void anEmptyAnswerListsNoMessagesAndNoFeedback() throws Exception {
        Intent intent = tradeIntent(4, logIn("karim"));
        AtomicInteger answered = answerEmpty();
        TradeDetailsActivity activity = tradeScreen(intent).get();
        // Two answers are expected before the screen is checked, and idle(300) gives the main
        // thread time to apply them.
        await(() -> answered.get() == 2);
        idle(300);
        assertEquals(0, shown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.trader_feedback_area).getVisibility());
    }
}
