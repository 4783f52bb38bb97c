/*
 * Exercises ChatPMActivity's image sending, profile picture, context menu and moderator actions
 * against the backend. Helpers drive the Robolectric shadows: pickImage answers the image picker
 * with a generated PNG, longPress and choose work the context menu, which Robolectric shows as an
 * AlertDialog list, and answer fills the text dialog that an action opened. Each test then polls
 * the backend or the list with waitFor until the expected state appears.
 */
package com.zenmera.translation;

import static com.zenmera.translation.ChatPMActivityTest.bodies;
import static com.zenmera.translation.ChatPMActivityTest.logIn;
import static com.zenmera.translation.ChatPMActivityTest.message;
import static com.zenmera.translation.ChatPMActivityTest.open;
import static com.zenmera.translation.ChatPMActivityTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ChatPMActivityActionsTest extends AppTest {

    /** The picker that the activity started answers with a small PNG. */
    private static void pickImage(ChatPMActivity activity) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // A fresh random URI for each call, so each pick has its own registered stream.
        Uri picked = Uri.parse("content://media/external/images/" + UUID.randomUUID());
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        // RESULT_OK with the URI as data, as a gallery would answer.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Long-presses the message at this position; returns the context menu's items. */
    private static List<MenuItem> longPress(ChatPMActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lvChat);
        // getChildAt counts visible children, so position matches the adapter position only while
        // the list shows its first row at the top.
        list.showContextMenuForChild(list.getChildAt(position));
        // Robolectric shows the context menu as the latest dialog, whose list holds the MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<MenuItem> menu = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            menu.add((MenuItem) items.getItemAtPosition(i));
        }
        return menu;
    }

    private static void choose(ChatPMActivity activity, int position, int itemId) {
        List<MenuItem> menu = longPress(activity, position);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.size(); i++) {
            // Clicks by id, not by place, so the menu's order does not matter; nothing is clicked
            // if the id is absent.
            if (menu.get(i).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
    }

    /** Answers the dialog that the last action opened with this text. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void sendsAnImageAfterThePermissionIsGranted() throws Exception {
        ParseUser userB = signUp("user_b");
        // Signing up user_a last leaves A as the current user.
        signUp("user_a");
        ChatPMActivity chat = open(userB);
        chat.findViewById(R.id.btImage).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        // The grant and the result callback are both done by hand, because Robolectric does not
        // answer the permission request itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.onRequestPermissionsResult(ChatPMActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        pickImage(chat);
        ListView list = chat.findViewById(R.id.lvChat);
        // Exactly one message in the list, and it carries an image.
        waitFor(() -> list.getCount() == 1 && ((ChatPM) list.getItemAtPosition(0)).getImage() != null);
    }

    @Test
    public void setsTheProfilePictureFromTheMenuAndOwnMessages() throws Exception {
        // setConfig restarts the app, so the flag is read before the activity opens.
        setConfig("check_profile_save_image", true);
        // Granted up front so that picking the profile image needs no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ParseUser userB = signUp("user_b");
        ParseUser userA = signUp("user_a");
        ChatPMActivity chat = open(userB);
        assertNotNull(chat.getActionBar());
        assertNotNull(shadowOf(chat).getOptionsMenu().findItem(R.id.profile));

        shadowOf(chat).clickMenuItem(R.id.profile);
        pickImage(chat);
        // Both the user's image field and a single Images row must exist.
        waitFor(() -> ParseUser.getQuery().get(userA.getObjectId()).getParseFile("image") != null);
        waitFor(() -> ParseQuery.getQuery("Images").whereEqualTo("userId", userA.getObjectId()).count() == 1);

        send(chat, "mine");
        waitFor(() -> bodies(chat).contains("mine"));
        ((ListView) chat.findViewById(R.id.lvChat)).performItemClick(null, 0, 0);
        assertEquals("Upload Profile Picture", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(chat).getNextStartedActivityForResult());
    }

    @Test
    public void contextMenuIgnoresClearsViewsAndOpensPrivateMessages() throws Exception {
        ParseUser userB = signUp("user_b");
        // User B gets a saved picture so that view_profile has an image to preview.
        ParseFile picture = new ParseFile("p.png", png());
        picture.save();
        userB.put("image", picture);
        userB.save();
        ParseUser userA = signUp("user_a");
        message(userB, userA, "from b", null);
        message(userA, userB, "from a", null);
        ChatPMActivity chat = open(userB);
        // Both directions of the conversation must show before the menu is used.
        waitFor(() -> bodies(chat).size() == 2);

        List<Integer> ids = new ArrayList<>();
        for (MenuItem item : longPress(chat, 0)) {
            ids.add(item.getItemId());
        }
        assertTrue(ids.containsAll(Arrays.asList(R.id.allow_image, R.id.block, R.id.change_username, R.id.unblock,
                R.id.private_message, R.id.view_profile, R.id.ignore, R.id.clear)));

        choose(chat, 0, R.id.private_message);
        assertEquals(userB.getObjectId(), shadowOf(chat).getNextStartedActivity().getStringExtra("rec_id"));
        choose(chat, 0, R.id.view_profile);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.image_preview).getVisibility());
        // Closes the preview again before the next action.
        chat.onBackPressed();

        choose(chat, 0, R.id.ignore);
        // After ignore only A's message stays, and a notice naming B must be saved exactly once.
        waitFor(() -> bodies(chat).equals(Arrays.asList("from a")));
        waitFor(() -> ParseQuery.getQuery(ChatPM.class).whereEqualTo("body", userB.getUsername() + " Put in Ignore List").count() == 1);
        // Row 0 is now A's message; clear must bring B's message back.
        choose(chat, 0, R.id.clear);
        waitFor(() -> bodies(chat).contains("from b"));
    }

    /**
     * Filled by moderatorConversation; JUnit makes a new instance per test, so nothing carries
     * over between tests.
     */
    private ParseUser moderator;
    private ParseUser userB;

    /** The moderator user_m (admin) in a conversation with user_b, who wrote first. */
    private ChatPMActivity moderatorConversation() throws Exception {
        moderator = signUp("user_m");
        // Saved as admin before user_b signs up, which makes B the current user until logIn
        // switches back.
        moderator.put("admin", true);
        moderator.save();
        userB = signUp("user_b");
        message(userB, moderator, "from b", null);
        logIn(moderator);
        ChatPMActivity chat = open(userB);
        waitFor(() -> bodies(chat).contains("from b"));
        return chat;
    }

    @Test
    public void moderatorBlocksAndUnblocksAsTheOtherUser() throws Exception {
        ChatPMActivity chat = moderatorConversation();

        choose(chat, 0, R.id.block);
        waitFor(() -> ParseUser.getQuery().get(userB.getObjectId()).getBoolean("banned"));
        assertEquals(moderator.getObjectId(), ParseUser.getQuery().get(userB.getObjectId()).getParseUser("banned_by").getObjectId());
        // The moderator must be the current user again once the action is done.
        waitFor(() -> moderator.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()));

        choose(chat, 0, R.id.unblock);
        answer(userB.getUsername());
        waitFor(() -> !ParseUser.getQuery().get(userB.getObjectId()).getBoolean("banned"));
        waitFor(() -> moderator.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()));
    }

    @Test
    public void moderatorCannotUnblockWhomTheyDidNotBlock() throws Exception {
        ChatPMActivity chat = moderatorConversation();
        String refused = "You did not block this user so you can unblock";

        choose(chat, 0, R.id.unblock);
        answer(userB.getUsername());
        // The refusal toast and the moderator staying current must both hold at the same time.
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())
                && moderator.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()));
    }

    @Test
    public void moderatorChangesUsernameAndAllowsImages() throws Exception {
        ChatPMActivity chat = moderatorConversation();

        choose(chat, 0, R.id.allow_image);
        waitFor(() -> ParseUser.getQuery().get(userB.getObjectId()).getBoolean("allow_image"));
        waitFor(() -> moderator.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()));

        // A random suffix keeps the new name free on the backend.
        String newName = "user_b2_" + UUID.randomUUID().toString().substring(0, 8);
        choose(chat, 0, R.id.change_username);
        answer(newName);
        waitFor(() -> newName.equals(ParseUser.getQuery().get(userB.getObjectId()).getUsername()));
    }
}
