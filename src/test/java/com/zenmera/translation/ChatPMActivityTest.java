/*
 * Robolectric tests drive ChatPMActivity, the private-message screen, against a live backend:
 * open() starts it for a recipient passed as the "rec_id" extra, send() types into etMessage and
 * presses btSend, and bodies() reads back what lvChat shows. Messages can also be saved directly
 * with message() and counted per sender with sentBy(), so a test can check what reached the
 * backend and what the screen showed. The tests treat the user signed up or logged in last as the
 * sender. Config values set with setConfig switch checks such as bans, abuse filtering and who may
 * write to whom.
 */
package com.zenmera.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChatPMActivityTest extends AppTest {

    /**
     * setup() runs the activity through create, start and resume, so the screen is shown and its
     * first load has started when this returns.
     */
    static ChatPMActivity open(ParseUser with) {
        return Robolectric.buildActivity(ChatPMActivity.class,
                new Intent().putExtra("rec_id", with.getObjectId())).setup().get();
    }

    /** Types the text and presses send; returns what is left in the input (sent: ""). */
    static String send(ChatPMActivity activity, String text) {
        // The tests read a non-empty return as a refused send, since a sent message leaves the
        // input "".
        EditText input = activity.findViewById(R.id.etMessage);
        input.setText(text);
        activity.findViewById(R.id.btSend).performClick();
        return input.getText().toString();
    }

    /**
     * Items are read in list position order, so equality with a list checks both content and
     * oldest-first order; every item must be a ChatPM or the cast fails.
     */
    static List<String> bodies(ChatPMActivity activity) {
        ListView list = activity.findViewById(R.id.lvChat);
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            bodies.add(((ChatPM) list.getItemAtPosition(i)).getBody());
        }
        return bodies;
    }

    /**
     * The click carries no view and id 0, so the activity's item listener gets only the position.
     */
    static void tap(ChatPMActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.lvChat)).performItemClick(null, position, 0);
    }

    /** Switches this device to the user, leaving the other user's session alive (as on their own device). */
    static ParseUser logIn(ParseUser user) throws Exception {
        // Works only for users created with the password "secret", which every user in these tests
        // is assumed to have.
        return ParseUser.logIn(user.getUsername(), "secret");
    }

    /** A message that the sender saved on their own device. */
    static ChatPM message(ParseUser from, ParseUser to, String body, ParseFile image) throws Exception {
        // Sets both the sender id string and the sender pointer plus the recipient id, so the
        // message matches the same fields that sentBy and the screen's query use.
        ChatPM chat = new ChatPM();
        chat.setUserId(from.getObjectId());
        chat.setUser(from);
        chat.setUserIdRec(to.getObjectId());
        chat.setBody(body);
        if (image != null) {
            chat.setImage(image);
        }
        // The save is synchronous, so the message already exists before a screen is opened to read
        // it.
        chat.save();
        return chat;
    }

    static int sentBy(ParseUser user) throws Exception {
        // Counts every message with this sender id whatever its recipient, so a refused send must
        // leave the count unchanged.
        return ParseQuery.getQuery(ChatPM.class).whereEqualTo("userId", user.getObjectId()).count();
    }

    @Test
    public void listsOnlyTheConversationOldestFirstOnce() throws Exception {
        ParseUser userC = signUp("user_c");
        ParseUser userB = signUp("user_b");
        // A message from user_b to user_c is saved first, so the final list must leave out
        // messages of other conversations.
        send(open(userC), "from c's conversation");
        ParseUser userA = signUp("user_a");
        ChatPMActivity chatA = open(userB);
        send(chatA, "hi user_b");
        waitFor(() -> bodies(chatA).contains("hi user_b"));
        // Ten seconds pass between the two sends so that they carry different creation times.
        pass(Duration.ofSeconds(10));
        send(chatA, "second");
        waitFor(() -> bodies(chatA).contains("second"));

        logIn(userB);
        ChatPMActivity chatB = open(userA);
        waitFor(() -> bodies(chatB).size() == 2);
        // Lets the screen's repeated refresh run several times; the exact two-item list checked
        // below then shows that refreshes add no duplicates.
        for (int i = 0; i < 3; i++) {
            pass(Duration.ofSeconds(30));
            Thread.sleep(300);
        }
        waitFor(() -> true);
        assertEquals(Arrays.asList("hi user_b", "second"), bodies(chatB));
    }

    @Test
    public void batchesSortOldestFirstAndKnowMessagesFetchedTwice() throws Exception {
        ParseUser userB = signUp("user_b");
        ParseUser userA = signUp("user_a");
        message(userA, userB, "one", null);
        message(userA, userB, "two", null);

        ParseQuery<ChatPM> query = ParseQuery.getQuery(ChatPM.class)
                .whereEqualTo("userId_rec", userB.getObjectId()).orderByDescending("createdAt");
        List<ChatPM> batch = query.find();
        // Reversing ChatPM's natural order must put the older message first; the asserts fix that
        // ordering.
        Collections.sort(batch, Collections.reverseOrder());
        assertEquals("one", batch.get(0).getBody());
        assertEquals("two", batch.get(1).getBody());
        List<ChatPM> again = query.find();
        // A message fetched a second time is a separate object, so contains and removeAll depend
        // on ChatPM equality matching the same stored message.
        assertTrue(batch.contains(again.get(0)));
        again.removeAll(batch);
        assertTrue(again.isEmpty());
    }

    @Test
    public void sendIgnoresEmptyInputAndBannedSenders() throws Exception {
        ParseUser userB = signUp("user_b");
        ParseUser userA = signUp("user_a");
        ChatPMActivity chat = open(userB);
        // A whitespace-only message is refused and stays in the input.
        assertEquals(" ", send(chat, " "));

        // The device id in "banned_ids" blocks sending; clearing it again shows that the next
        // refusal comes only from the account's "banned" flag.
        setConfig("banned_ids", ChatRegisterActivity.uniqueID);
        assertEquals("from a banned device", send(chat, "from a banned device"));
        setConfig("banned_ids", "");
        userA.put("banned", true);
        userA.save();
        assertEquals("from a banned account", send(chat, "from a banned account"));
        // None of the three attempts reached the backend.
        assertEquals(0, sentBy(userA));
    }

    @Test
    public void checkMessageRefusesAbuseBannedStringsAndRepeats() throws Exception {
        setConfig("check_message", true);
        ParseUser userB = signUp("user_b");
        ParseUser userA = signUp("user_a");
        ChatPMActivity chat = open(userB);
        // With "check_message" on, an abusive word is refused alone and inside a sentence, and so
        // are "..", "...".
        assertEquals("fuck", send(chat, "fuck"));
        assertEquals("you fuck off", send(chat, "you fuck off"));
        assertEquals("..", send(chat, ".."));
        assertEquals("...", send(chat, "..."));
        assertEquals("", send(chat, "pen"));
        assertEquals("", send(chat, "hello there"));
        // Differs from the previous message only in case yet is refused as a repeat, so the repeat
        // check ignores case.
        assertEquals("Hello there", send(chat, "Hello there"));
        assertEquals("Cant repeat message", ShadowToast.getTextOfLatestToast());
        waitFor(() -> bodies(chat).containsAll(Arrays.asList("pen", "hello there")));
        // Only "pen" and "hello there" were stored.
        assertEquals(2, sentBy(userA));
    }

    @Test
    public void leavingTheConversationStopsItsRefresh() throws Exception {
        ParseUser userB = signUp("user_b");
        signUp("user_a");
        ActivityController<ChatPMActivity> screen = Robolectric.buildActivity(ChatPMActivity.class,
                new Intent().putExtra("rec_id", userB.getObjectId())).setup();
        // Reads the private handler and refresh runnable by reflection; after setup the refresh
        // must already be queued on the handler.
        Handler handler = (Handler) field("handler").get(screen.get());
        Runnable refresh = (Runnable) field("runnable").get(screen.get());
        assertTrue(handler.hasCallbacks(refresh));
        // Going through pause, stop and destroy must remove the queued refresh so it does not keep
        // running after the screen is gone.
        screen.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(refresh));
    }

    static java.lang.reflect.Field field(String name) throws Exception {
        // Looks only at fields declared on ChatPMActivity itself; renaming one of these fields
        // makes the tests fail with NoSuchFieldException.
        java.lang.reflect.Field field = ChatPMActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void bannedUserOnThisDeviceBansTheConversation() throws Exception {
        // user_x is banned and was used on this same device, so a later user's screen sets its
        // banned field once it finds that.
        ParseUser userX = signUp("user_x");
        userX.put("banned", true);
        userX.save();
        ParseUser userB = signUp("user_b");
        ParseUser userA = signUp("user_a");
        ChatPMActivity chat = open(userB);
        java.lang.reflect.Field banned = field("banned");
        waitFor(() -> (Boolean) banned.get(chat));
        assertEquals("hello", send(chat, "hello"));
        assertEquals(0, sentBy(userA));
    }

    @Test
    public void previewsImagesAndProfilePictures() throws Exception {
        // The same saved picture is used as user_b's profile "image" and as the image of the
        // second message, whose body is empty.
        ParseFile picture = new ParseFile("p.png", png());
        picture.save();
        ParseUser userA = signUp("user_a");
        ParseUser userB = signUp("user_b");
        userB.put("image", picture);
        userB.save();
        message(userB, userA, "look", null);
        message(userB, userA, "", picture);

        logIn(userA);
        ChatPMActivity chat = open(userB);
        waitFor(() -> bodies(chat).size() == 2);
        View list = chat.findViewById(R.id.lvChat);
        View preview = chat.findViewById(R.id.image_preview);
        // Position 1 is the image message: tapping it opens the preview over the list, and back
        // then closes the preview without finishing the screen.
        tap(chat, 1);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        chat.onBackPressed();
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(chat.isFinishing());

        EditText input = chat.findViewById(R.id.etMessage);
        // The first tap on the text message puts the sender's username into the input; a second
        // tap clears it and opens the preview instead.
        tap(chat, 0);
        assertEquals(userB.getUsername(), input.getText().toString());
        assertEquals(View.GONE, preview.getVisibility());
        tap(chat, 0);
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The close button hides the preview and brings back the list.
        chat.findViewById(R.id.close).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void pmTypeLetsNonAdminsWriteOnlyToTheAdmin() throws Exception {
        ParseUser userC = signUp("user_c");
        ParseUser admin = signUp("user_m");
        // user_m becomes the admin; user_b, signed up last, is the sender below.
        setConfig("admin_id", admin.getObjectId());
        signUp("user_b");
        // With "pm_type" "2" a non-admin may open a conversation only with the admin, and other
        // recipients close the screen with a toast.
        setConfig("pm_type", "2");
        assertTrue(open(userC).isFinishing());
        assertEquals("You can only send message to Admin", ShadowToast.getTextOfLatestToast());
        assertFalse(open(admin).isFinishing());

        // With "pm_type" "3" non-admins cannot open any conversation, but the admin still can, as
        // checked after logging in as the admin.
        setConfig("pm_type", "3");
        assertTrue(open(userC).isFinishing());
        assertEquals("Private Messages Disabled", ShadowToast.getTextOfLatestToast());
        logIn(admin);
        assertFalse(open(userC).isFinishing());
    }
}
