/*
 * Registers a Parse user from a username, a password and three device ids, then opens ChatActivity
 * and finishes itself. The ids live in static fields filled by id, id2 and Application. After
 * sign-up, checkPreviousBanned may look for a banned user with the same ids and set the static
 * banned flag before the chat opens. Both outcomes of that check, match or no match, end in
 * openChat.
 */
package com.zenmera.translation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.UUID;

/**
 * Signs a new user up with this device's ids, then opens the public chat.
 */
public class ChatRegisterActivity extends Activity {

    /**
     * Used both as the preferences file name and as the key inside it.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    // This device's ids: an installation id, one made from the build and ANDROID_ID
    public static String uniqueID;
    /**
     * uniqueID2 is filled by id2; uniqueID3 is set directly by Application from ANDROID_ID.
     */
    public static String uniqueID2;
    public static String uniqueID3;
    // Set when a banned user registered from this device before
    public static Boolean banned = false;
    /**
     * Set only after a successful sign-up.
     */
    public static ParseUser current_user;
    private EditText etUsername;
    private EditText etPassword;

    /**
     * The installation id, made once and kept in SharedPreferences.
     */
    public static String id(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        // A stored id is reused, so it stays the same across launches as long as the app's data is
        // kept.
        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            sharedPrefs.edit().putString(PREF_UNIQUE_ID, uniqueID).commit();
        }
        return uniqueID;
    }

    /**
     * An id made from the device's build, the same after a reinstall.
     */
    public static String id2() {
        // nameUUIDFromBytes gives the same UUID for the same bytes, so equal build strings always
        // give an equal id.
        uniqueID2 = UUID.nameUUIDFromBytes((Build.BOARD + Build.BRAND + Build.DEVICE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT).getBytes()).toString();
        return uniqueID2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        Button btRegister = findViewById(R.id.btRegister);
        btRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();
        if (username.equals("") || password.equals("")) {
            Toast.makeText(getApplicationContext(), "Enter Username and Password", Toast.LENGTH_LONG).show();
            return;
        }
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(password);
        // Reads the stored installation id again, the same one Application created.
        user.put("device", id(getApplicationContext()));
        user.put("device2", id2());
        user.put("device3", uniqueID3);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    current_user = ParseUser.getCurrentUser();
                    checkPreviousBanned();
                } else {
                    Log.e("register", e.toString());
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Marks this device banned when a banned user has its ids, then opens the chat.
     */
    private void checkPreviousBanned() {
        // With the config switch off, no query runs and the chat opens at once.
        if (!Application.getConfigHelper().getCheckPreviousBannedRegister()) {
            openChat();
            return;
        }
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Each enabled id adds an equality constraint and Parse combines them, so a match must
        // agree on every enabled id and also be banned.
        if (Application.getConfigHelper().getCheckRegisterDevice1()) {
            query.whereEqualTo("device", uniqueID);
        }
        if (Application.getConfigHelper().getCheckRegisterDevice2()) {
            query.whereEqualTo("device2", uniqueID2);
        }
        if (Application.getConfigHelper().getCheckRegisterDevice3()) {
            query.whereEqualTo("device3", uniqueID3);
        }
        query.whereEqualTo("banned", true);
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            public void done(ParseUser object, ParseException e) {
                // With no match or any error, banned is left as it was and the chat still opens.
                if (e == null && object != null) {
                    banned = true;
                }
                openChat();
            }
        });
    }

    private void openChat() {
        startActivity(new Intent(this, ChatActivity.class));
        // finish keeps the back button from returning to registration.
        finish();
    }
}
