/*
 * Robolectric test of the launcher activity: launch() finds it from the manifest, starts it,
 * requires it to finish, and returns the class name of the screen it starts. The routing checked
 * is register with no user, ChatActivity with a signed-up user, and register again once the
 * current username is made long.
 */
package com.zenmera.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DispatchActivityTest extends AppTest {

    /** Launches the manifest's launcher activity, which leaves the stack, and returns the screen that it opens. */
    private static String launch() throws Exception {
        // Resolving the launcher from the manifest means the test follows whichever activity is
        // marked as the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenmera.translation");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        // The launcher only routes, so it must finish itself.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routesByUser() throws Exception {
        ParseUser.logOut();
        assertEquals(ChatRegisterActivity.class.getName(), launch());

        signUp("user_a");
        assertEquals(ChatActivity.class.getName(), launch());

        // "a_name_over_twenty_" plus the nano time gives a name at least twenty characters long,
        // which must send the user back to register.
        ParseUser.getCurrentUser().setUsername("a_name_over_twenty_" + System.nanoTime());
        ParseUser.getCurrentUser().save();
        assertEquals(ChatRegisterActivity.class.getName(), launch());
    }
}
