/*
 * Drives two users through the public room on one device. The first posts twice, and the second
 * sees the message with its author and taps it to open a private conversation. Texts carry a
 * random UUID so that messages from other runs against the same backend do not match.
 */
package com.zenmera.translation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.UUID;

public class ChatActivityTest extends AppTest {

    /** The position of the message with this text in the list, or -1. */
    static int find(ListView list, String body) {
        // Returns the first matching position, so the test relies on each text being unique.
        for (int i = 0; i < list.getCount(); i++) {
            if (body.equals(((ChatPM) list.getItemAtPosition(i)).getBody())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void roomMessageShowsToOthersAndOpensPrivateConversation() throws Exception {
        ParseUser userA = signUp("user_a");
        String text = "hello room " + UUID.randomUUID();
        ChatActivity chatA = Robolectric.setupActivity(ChatActivity.class);
        ((EditText) chatA.findViewById(R.id.etMessage)).setText(text);
        chatA.findViewById(R.id.btSend).performClick();
        ListView listA = chatA.findViewById(R.id.lvChat);
        waitFor(() -> find(listA, text) >= 0);
        ((EditText) chatA.findViewById(R.id.etMessage)).setText(text + " again");
        chatA.findViewById(R.id.btSend).performClick();
        // Checks the order as well: the later message must sit below the earlier one.
        waitFor(() -> find(listA, text + " again") > find(listA, text));

        // Logging out and then signing up makes user B the current user for the next activity.
        ParseUser.logOut();
        signUp("user_b");
        ChatActivity chatB = Robolectric.setupActivity(ChatActivity.class);
        ListView listB = chatB.findViewById(R.id.lvChat);
        waitFor(() -> find(listB, text) >= 0);
        int position = find(listB, text);
        assertEquals(userA.getUsername(), ((ChatPM) listB.getAdapter().getItem(position)).getUserName());

        listB.performItemClick(null, position, 0);
        Intent opened = shadowOf(chatB).getNextStartedActivity();
        assertEquals(ChatPMActivity.class.getName(), opened.getComponent().getClassName());
        // rec_id must be the author's object id.
        assertEquals(userA.getObjectId(), opened.getStringExtra("rec_id"));
    }
}
