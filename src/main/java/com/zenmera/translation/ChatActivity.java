/*
 * Shows the public room and lets the current user post to it. A handler loop started in onCreate
 * calls receiveMessage about every ten seconds, and each save calls it once more. Every answer
 * refills mMessages, the same list the adapter was built on, so the ListView redraws from it. A
 * tap on a row hands that message's author id to ChatPMActivity as "rec_id". A logged-in Parse
 * user is needed before this activity starts, because onCreate reads the current user's object id.
 */
package com.zenmera.translation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The public room: the messages that have no recipient. A tap on a message opens a private
 * conversation with its author.
 */
public class ChatActivity extends Activity {

    /**
     * Seconds between two refreshes; 10 gives a delay of 10 * 1000 = 10000 ms.
     */
    private static final int REFRESH_SECONDS = 10;
    private final Handler handler = new Handler();
    private ArrayList<ChatPM> mMessages;
    private ChatPMAdapter mAdapter;
    private EditText etMessage;
    private String sUserId;

    // Periodically refreshes the messages
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            receiveMessage();
            // Reposting itself after each query keeps the loop going until onDestroy removes it.
            handler.postDelayed(this, REFRESH_SECONDS * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Kept so the adapter can mark this user's own rows and new messages carry the author id.
        sUserId = ParseUser.getCurrentUser().getObjectId();

        etMessage = findViewById(R.id.etMessage);
        Button btSend = findViewById(R.id.btSend);
        ListView lvChat = findViewById(R.id.lvChat);
        mMessages = new ArrayList<>();
        mAdapter = new ChatPMAdapter(this, sUserId, mMessages);
        lvChat.setAdapter(mAdapter);

        lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getApplicationContext(), ChatPMActivity.class);
                i.putExtra("rec_id", mAdapter.getItem(position).getUserId());
                startActivity(i);
            }
        });

        btSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String data = etMessage.getText().toString();
                // Empty input sends nothing; text of only spaces is still sent.
                if (data.length() == 0) {
                    return;
                }
                ChatPM chat = new ChatPM();
                chat.setUserId(sUserId);
                chat.setUser(ParseUser.getCurrentUser());
                chat.setApp1();
                chat.setVersion1();
                chat.setBody(data);
                chat.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Refreshes after the save whether or not it failed, so a sent message
                        // shows without waiting for the next tick.
                        receiveMessage();
                    }
                });
                etMessage.setText("");
            }
        });

        // The first refresh runs 100 ms after creation; after that the runnable repeats every 10
        // seconds.
        handler.postDelayed(runnable, 100);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    // Query the room's latest messages and show them oldest first
    private void receiveMessage() {
        ParseQuery<ChatPM> query = ParseQuery.getQuery(ChatPM.class);
        // Only messages without a recipient belong to the room.
        query.whereDoesNotExist("userId_rec");
        query.setLimit(Application.getConfigHelper().getChatLimit());
        // Newest first together with the limit keeps the latest messages: with a limit of 50 and
        // 80 room messages, the 50 newest come back, and reversing them puts the oldest of those
        // on top.
        query.orderByDescending("createdAt");
        // Fetches each message's author with it so the adapter can show the user name.
        query.include("user");
        query.findInBackground(new FindCallback<ChatPM>() {
            public void done(List<ChatPM> messages, ParseException e) {
                if (e == null) {
                    Collections.reverse(messages);
                    // Cleared and refilled in place because the adapter holds this same list.
                    mMessages.clear();
                    mMessages.addAll(messages);
                    mAdapter.notifyDataSetChanged();
                } else {
                    Log.d("message", "Error: " + e.getMessage());
                }
            }
        });
    }
}
