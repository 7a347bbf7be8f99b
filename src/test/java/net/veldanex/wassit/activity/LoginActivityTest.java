/*
 * Drives the login screen against the stub server. A helper fills the form and clicks the button.
 * Each test then runs the main looper until Volley's answer arrives and checks what was stored and
 * shown.
 */
package net.veldanex.wassit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import net.veldanex.wassit.R;
import net.veldanex.wassit.StubTest;
import net.veldanex.wassit.helper.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends StubTest {

    private LoginActivity submit(String username, String password) throws InterruptedException {
        // setup runs the lifecycle through onCreate, so the fields and click listener exist before
        // they are used.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheSessionAndOpensTheTrades() throws Exception {
        LoginActivity activity = submit("amine", "amine123");
        // Success ends with finish, so isFinishing marks the moment the answer has been handled.
        await(activity::isFinishing);
        PrefManager prefManager = new PrefManager(context);
        assertTrue(prefManager.isLoggedIn());
        assertEquals("amine", prefManager.getUsername());
        // The activity was built with no caller waiting for a result, so the trades list is
        // expected to be started.
        assertEquals(TradesListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity activity = submit("amine", "wrong");
        // The refused login ends in the error listener, whose toast is the signal to stop waiting.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Nothing may be stored when the login fails.
        assertFalse(new PrefManager(context).isLoggedIn());
    }
}
