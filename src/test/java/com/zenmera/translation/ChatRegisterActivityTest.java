/*
 * Robolectric tests drive ChatRegisterActivity through register(), which logs out, fills
 * etUsername and etPassword and presses btRegister. A successful sign-up must store three device
 * identifiers on the user, set the activity's static current_user and banned fields and start
 * ChatActivity. Empty fields and taken names must start nothing, and with
 * "check_previous_banned_register" on, a device earlier used by a banned user marks the new user
 * banned.
 */
package com.zenmera.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class ChatRegisterActivityTest extends AppTest {

    private static ChatRegisterActivity register(String username, String password) {
        // Logging out first means no user is current when the screen starts, which the null check
        // after an empty-field attempt relies on.
        ParseUser.logOut();
        ChatRegisterActivity activity = Robolectric.setupActivity(ChatRegisterActivity.class);
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btRegister).performClick();
        return activity;
    }

    @Test
    public void signsUpWithDeviceIdsAndOpensChat() throws Exception {
        // A random suffix keeps the name free on a backend that keeps users from earlier runs.
        String name = "user_a_" + UUID.randomUUID().toString().substring(0, 8);
        ChatRegisterActivity activity = register(name, "secret");
        // Sign-up finishes asynchronously; peek waits without taking the started intent, so
        // getNextStartedActivity below still finds it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ParseUser saved = ParseUser.getQuery().whereEqualTo("username", name).getFirst();
        // "device", "device2" and "device3" must match id(activity), id2() and the ANDROID_ID
        // setting.
        assertEquals(ChatRegisterActivity.id(activity), saved.getString("device"));
        assertEquals(ChatRegisterActivity.id2(), saved.getString("device2"));
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), saved.getString("device3"));
        assertEquals(saved.getObjectId(), ChatRegisterActivity.current_user.getObjectId());
        assertFalse(ChatRegisterActivity.banned);
    }

    @Test
    public void refusesEmptyFieldsAndTakenNames() throws Exception {
        ChatRegisterActivity empty = register("", "secret");
        assertEquals("Enter Username and Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());

        String taken = signUp("user_t").getUsername();
        ChatRegisterActivity again = register(taken, "other");
        // The empty-field toast was already shown, so a count above one means the sign-up error
        // has also arrived.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already exists"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void marksDeviceOfBannedUserBanned() throws Exception {
        // user_x is banned on this same device before user_y registers, so the check must find it
        // and set banned.
        setConfig("check_previous_banned_register", true);
        ParseUser banned = signUp("user_x");
        banned.put("banned", true);
        banned.save();

        ChatRegisterActivity activity = register("user_y_" + UUID.randomUUID().toString().substring(0, 8), "secret");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(ChatRegisterActivity.banned);
    }
}
