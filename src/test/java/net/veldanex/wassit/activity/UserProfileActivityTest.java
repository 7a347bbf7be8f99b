/*
 * Drives the user profile screen under Robolectric, opening it with a user passed as a JSON string
 * and checking what it shows and where a tapped offer leads. Inherited helpers log in against the
 * stub server, fetch a trade, wait for a condition and tap a list row. The offer and feedback
 * lists fill in from server answers, so assertions on them wait first.
 */
package net.veldanex.wassit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import net.veldanex.wassit.R;
import net.veldanex.wassit.StubTest;
import net.veldanex.wassit.helper.PrefManager;
import net.veldanex.wassit.model.Offer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserProfileActivityTest extends StubTest {

    /**
     * The screen reads the user as JSON from the "user" extra, and setup() takes it through
     * create, start and resume so its views exist before the caller looks them up.
     */
    private UserProfileActivity open(String user) {
        Intent intent = new Intent(context, UserProfileActivity.class).putExtra("user", user);
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    @Test
    public void feedbackScoreIsSignedAndColoured() {
        int green = context.getColor(R.color.green), red = context.getColor(R.color.red);
        TextView positive = open("{id:9,name:'A',username:'a',feedback:3}").findViewById(R.id.feedback);
        TextView zero = open("{id:9,name:'A',username:'a',feedback:0}").findViewById(R.id.feedback);
        TextView negative = open("{id:9,name:'A',username:'a',feedback:-2}").findViewById(R.id.feedback);
        assertEquals("+3", positive.getText().toString());
        assertEquals(green, positive.getCurrentTextColor());
        // Zero keeps no sign and takes neither green nor red, while 3 becomes "+3" in green and -2
        // stays "-2" in red.
        assertEquals("0", zero.getText().toString());
        assertNotEquals(green, zero.getCurrentTextColor());
        assertNotEquals(red, zero.getCurrentTextColor());
        assertEquals("-2", negative.getText().toString());
        assertEquals(red, negative.getCurrentTextColor());
    }

    @Test
    public void showsOffersAndFeedbackAndOpensATappedOffer() throws Exception {
        // The stub answers a trade with its offer's owner expanded to a full user object, so
        // karim's JSON here has the same shape as the "user" extra.
        String karim = trade(1, logIn("amine")).getAsJsonObject("offer").get("user").toString();
        UserProfileActivity activity = open(karim);
        assertEquals("@karim", text(activity, R.id.username));
        RecyclerView offers = activity.findViewById(R.id.active_offers_recycler_view);
        RecyclerView feedback = activity.findViewById(R.id.feedback_recycler_view);
        // karim owns two offers and is rated by one feedback, amine's, because the stub files a
        // feedback under the other party of its trade.
        await(() -> offers.getChildCount() == 2 && feedback.getChildCount() == 1);
        assertEquals("Amine Belkacem", ((TextView) feedback.getChildAt(0).findViewById(R.id.user)).getText().toString());

        tap(offers, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(228, new Gson().fromJson(next.getStringExtra("offer"), Offer.class).getPrice());

        // With the session token cleared, the same kind of tap opens the login screen instead of
        // the offer.
        new PrefManager(context).setSessionToken(null);
        tap(offers, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyAnswerListsNoOffersAndNoFeedback() throws Exception {
        logIn("amine");
        answerEmpty();
        UserProfileActivity activity = open("{id:2,name:'K',username:'karim',feedback:0}");
        RecyclerView offers = activity.findViewById(R.id.active_offers_recycler_view);
        RecyclerView feedback = activity.findViewById(R.id.feedback_recycler_view);
        await(() -> offers.getAdapter() != null && feedback.getAdapter() != null);
        // Both counts are non-negative, so a sum of 0 means both lists are empty.
        assertEquals(0, offers.getAdapter().getItemCount() + feedback.getAdapter().getItemCount());
    }
}
