/*
 * Runs a private conversation between the signed-in Parse user and one recipient, whose id comes
 * from the "rec_id" intent extra. A self-rescheduling Runnable on the main Handler polls Parse for
 * ChatPM rows exchanged within that pair and appends only rows newer than a createdAt watermark
 * (date) to mMessages, which backs the ListView adapter. Text sends pass a word filter and several
 * ban checks before a ChatPM is saved. Images go through the picker, onActivityResult (downscale,
 * ParseFile upload), an optional Clarifai tag check and then chat_image or save_profile, with the
 * static type deciding which. Moderation actions temporarily switch the Parse session to the
 * target user in update and switch back in login_again, and a SharedPreferences ignore list
 * filters incoming rows.
 */
package com.zenmera.translation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.clarifai.api.ClarifaiClient;
import com.clarifai.api.RecognitionRequest;
import com.clarifai.api.RecognitionResult;
import com.clarifai.api.Tag;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ChatPMActivity extends Activity {

    /**
     * Column holding the sender's id; receiveMessage matches it against the {sender, recipient}
     * pair.
     */
    public static final String USER_ID_KEY = "userId";
    /**
     * Shares the value 1 with SELECT_PICTURE, but it only arrives in onRequestPermissionsResult
     * while SELECT_PICTURE only arrives in onActivityResult, so the two never meet in one switch.
     */
    static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    // SELECT_PICTURE identifier to distinguish it from other kind of requests
    private static final int SELECT_PICTURE = 1;
    // type  identifier 1 for chat image 2 for profile picture
    private static int type = 1;
    private static final String TAG = ChatPMActivity.class.getCanonicalName();
    /**
     * Set in startWithCurrentUser; used as the sender id on new rows, for the self-ignore check
     * and in the conversation query.
     */
    private static String sUserId;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String LOG_TAG = "Interstitial";
    private static final int CHAT = 1;
    private static final int PROFILE = 2;
    /**
     * Created while the activity is constructed on the UI thread, so the polling Runnable and its
     * UI updates run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Delay in seconds before the next poll; the Runnable recomputes it on every tick.
     */
    int number = 0;
    ParseUser current_user;
    String current_user_session;
    ProgressDialog progress;
    /**
     * The most recently uploaded ParseFile, shared by onActivityResult, CheckImage, chat_image and
     * save_profile; CheckImage sets it to null to stop a post.
     */
    ParseFile file;
    /**
     * Watermark: createdAt of the newest row received so far; null means the next poll fetches the
     * latest batch without a lower bound.
     */
    Date date;
    /**
     * Ignored user ids concatenated with no separator; membership is tested with String.contains,
     * so matching is by substring.
     */
    String ignore_ids = "";
    SharedPreferences.Editor editor;
    SharedPreferences sharedPrefs;
    PhotoViewAttacher mAttacher;
    /**
     * True while the full-screen image preview hides the chat; onBackPressed checks it to close
     * the preview instead of leaving.
     */
    private boolean preview = false;
    Random r;
    /**
     * Non-empty while a moderator session has become another user's session; cleared by
     * login_again on success and checked in receiveMessage.
     */
    String other_user_session = "";
    String admin_id = "";
    String current_user_id = "";
    /**
     * Stays the empty string when the intent has no extras at all.
     */
    String rec_id = "";
    // Keep track of the contents of the ListView
    private ArrayList<ChatPM> mMessages;
    /**
     * Set to false right after a send callback has already polled, so the next timer tick skips
     * one poll and only resets the flag.
     */
    Boolean refresh = true;
    /**
     * Only ever set to true in this class (from the static flag or two background queries); once
     * true, the send button does nothing.
     */
    Boolean banned = false;
    // Used to set up a listview that can be updated in the background
    private ChatPMAdapter mAdapter;
    // UI elements
    private EditText etMessage;
    private Button btSend;
    private Button btClose;
    private Button btImage;
    private ImageView ad_image;
    private ListView lvChat;
    private TextView note_chat_textview;
    private String selectedImagePath;
    private String image_name;
    int number2 = 0;
    private RelativeLayout llSend;
    private ImageView image_preview;
    private InterstitialAd interstitial;

    // Periodically refreshes the messages and re-enables the send button;
    // the image button is re-enabled every few refreshes
    private int count = 0;
    /**
     * Timer cycle: the first run happens 100 ms after onCreate, count 1 schedules the next run in
     * 10 s and every later count schedules 30 s, so polls fall at about 0.1 s, 10.1 s, 40.1 s and
     * so on. Because && binds tighter than ||, the image button opens when PM images are allowed
     * globally, or when the user has allow_image and user PM images are allowed. With
     * getImageShow() of 3 it is re-enabled on ticks 3, 6, 9.
     */
    private final Runnable runnable = new Runnable() {

        @Override
        public void run() {

            // A send or image callback that just polled leaves refresh false, so this tick only
            // restores it and avoids a second identical query.
            if (refresh) {
                receiveMessage();
            } else {
                refresh = true;
            }

            count++;

            if (count == 1) {
                number = 10;
            } else {
                number = 30;
            }
            // Undoes the disable done on each send, which limits a user to one text message per
            // polling interval.
            btSend.setEnabled(true);
            // Any exception here, including an ArithmeticException if getImageShow() is 0, is
            // caught so the postDelayed call below still reschedules the timer.
            try {
                if (count % Application.getConfigHelper().getImageShow() == 0) {
                    if (Application.getConfigHelper().getAllowImagePM() || ParseUser.getCurrentUser().getBoolean("allow_image") && Application.getConfigHelper().getAllowImageUserPM()) {
                        btImage.setEnabled(true);
                        note_chat_textview.setVisibility(View.GONE);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The loop never stops by itself; onDestroy removes the pending callback.
            handler.postDelayed(this, number * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Kept as the moderator's own user object, so banned_by and similar pointers keep
        // referring to the moderator while update has switched sessions.
        current_user = ParseUser.getCurrentUser();
        current_user_id = current_user.getObjectId();
        admin_id = Application.getConfigHelper().getAdminId();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            rec_id = extras.getString("rec_id");
        }

        // The admin account skips both restrictions. PM type "2" and "3" apply the same test
        // (recipient must be the admin) and differ only in the toast text. finish() does not
        // return from onCreate, so the rest of setup still runs.
        if (!current_user_id.equals(admin_id)) {
            if (Application.getConfigHelper().getPMType().equals("2")) {
                if (!rec_id.equals(admin_id)) {
                    final Toast toast5 = Toast.makeText(getApplicationContext(), "You can only send message to Admin", Toast.LENGTH_LONG);
                    toast5.show();
                    finish();
                }
            }
            if (Application.getConfigHelper().getPMType().equals("3")) {
                if (!rec_id.equals(admin_id)) {
                    final Toast toast5 = Toast.makeText(getApplicationContext(), "Private Messages Disabled", Toast.LENGTH_LONG);
                    toast5.show();
                    finish();
                }
            }
        }
        // Saved so that login_again and the moderator check in receiveMessage can switch back to
        // this session after acting as another user.
        current_user_session = ParseUser.getCurrentUser().getSessionToken();
        number2 = new Random().nextInt(5);

        note_chat_textview = findViewById(R.id.txtNoteChat);
        if (!Application.getConfigHelper().getNoteChatPM().equals(" ")) {
            note_chat_textview.setVisibility(View.VISIBLE);
            note_chat_textview.setText(Application.getConfigHelper().getNoteChatPM());
        }

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        mAdView.loadAd(adRequest);

        Random random = new Random();

        // nextInt(3) yields 0, 1 or 2, so roughly one visit in three requests an interstitial,
        // which the listener shows as soon as it has loaded.
        int ad_type = random.nextInt(3);
        if (ad_type == 1) {
            interstitial = new InterstitialAd(this);
            // Insert the Ad Unit ID
            interstitial.setAdUnitId(getString(R.string.ad_interestial));


            interstitial.loadAd(adRequest);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(LOG_TAG, "onAdLoaded");
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(LOG_TAG, "Error Code : " + errorCode);
                }
            });
        }

        // Check if there is a current user
        if (ParseUser.getCurrentUser() != null) {
            Log.e("getCurrentUser", " != null ");
            // If there is a current user, skip login
            startWithCurrentUser();
        } else {
            Log.e("getCurrentUser", " == null ");
            login();
        }


        // Mode 0 is MODE_PRIVATE; the same file holds both "ignore_ids" and "last_message".
        sharedPrefs = getApplicationContext().getSharedPreferences(
                PREF_UNIQUE_ID, 0);

        // read the value which we have saved.
        ignore_ids = sharedPrefs.getString("ignore_ids", "");

        // This editor field is reused by the "clear" context action; other writers create a fresh
        // editor first.
        editor = sharedPrefs.edit();

        Log.e("ignore_ids", "," + ignore_ids);
        r = new Random();
        // Starts the polling loop. Later delays come from number, which the Runnable sets.
        handler.postDelayed(runnable, 100);


        // Hides the soft keyboard if a view already has focus.
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    protected void onDestroy() {
        // Stops future polls. Parse callbacks already in flight may still run after this point.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    /**
     * Returns false to reject a message, in this order: any of twelve configured abuse substrings
     * in the lowercased text, an exact match with one of four banned strings, a text made of one
     * repeated character, and finally the same text as the last accepted one. When message
     * checking is off it returns true at once and stores nothing. Only the repeat case shows a
     * toast; the others reject silently.
     */
    private Boolean saveLastMessage(String last_message) {

        Boolean good = true;
        if (Application.getConfigHelper().getCheckMessage()) {

            // Every later test and the stored copy use the lowercased text, so "Hi" sent after
            // "hi" counts as a repeat.
            last_message = last_message.toLowerCase();

            if (last_message.contains(Application.getConfigHelper().getAbuseString1())) {
                return false;
            } else if (last_message.contains(Application.getConfigHelper().getAbuseString2())) {
                return false;
            } else if (last_message.contains(Application.getConfigHelper().getAbuseString3())) {
                return false;
            } else if (last_message.contains(Application.getConfigHelper().getAbuseString4())) {
                return false;
            } else if (last_message.contains(Application.getConfigHelper().getAbuseString5())) {
                return false;
            } else if (last_message.contains(Application.getConfigHelper().getAbuseString6())) {
                return false;
            }
            if (last_message.contains(Application.getConfigHelper().getAbuseString7())) {
                return false;

            } else if (last_message.contains(Application.getConfigHelper().getAbuseString8())) {
                return false;

            } else if (last_message.contains(Application.getConfigHelper().getAbuseString9())) {
                return false;

            } else if (last_message.contains(Application.getConfigHelper().getAbuseString10())) {
                return false;

            } else if (last_message.contains(Application.getConfigHelper().getAbuseString11())) {
                return false;

            } else if (last_message.contains(Application.getConfigHelper().getAbuseString12())) {
                return false;

            }


            if (Application.getConfigHelper().getBannedString1().equals(last_message)) {
                return false;

            } else if (Application.getConfigHelper().getBannedString2().equals(last_message)) {
                return false;

            } else if (Application.getConfigHelper().getBannedString3().equals(last_message)) {
                return false;

            } else if (Application.getConfigHelper().getBannedString4().equals(last_message)) {
                return false;

            }

            // Applies only to texts longer than one character that contain a space or a dot, so
            // "aaaa" is never tested. counter starts at 1 and adds one for each pair of equal
            // neighbours; it equals the length only when all characters match. For "...." there
            // are 3 equal pairs, counter 4 equals length 4, and the text is rejected. For "a a"
            // there are no equal pairs, counter 1 is not 3, and the text passes.
            if (last_message.length() > 1) {
                if (last_message.contains(" ") || last_message.contains(".")) {

                    int counter = 1;
                    for (int i = 1; i < last_message.length(); i++) {
                        // comparing two adjacent characters
                        if (last_message.charAt(i) == last_message.charAt(i - 1)) {
                            counter += 1;

                        }
                    }
                    // reject messages made of one repeated character
                    if (last_message.length() == counter) {
                        return false;
                    }
                    Log.e("counter", "" + last_message.length() + " " + counter);
                }
            }
        } else {
            return good;
        }


        // The stored text is the lowercased message that was last accepted by this check. A
        // message can still be stopped later by a ban check after this point, and it stays
        // recorded.
        String last_message2 = sharedPrefs.getString("last_message", null);
        if (last_message2 != null) {
            if (last_message2.equals(last_message)) {
                final Toast toast10 = Toast.makeText(getApplicationContext(), "Cant repeat message", Toast.LENGTH_LONG);
                toast10.show();

                return false;
            }
        }

        editor = sharedPrefs.edit();
        editor.putString("last_message", last_message);

        // Commit the edits!
        editor.commit();
        return good;
    }

    /**
     * Only acts when a user is already signed in; with no current user it does nothing.
     */
    private void login() {
        if (ParseUser.getCurrentUser() != null) {
            startWithCurrentUser();
        }

    }


    /**
     * Attached to lvChat through registerForContextMenu in setupMessagePosting.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            getMenuInflater().inflate(R.menu.context_menu, menu);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes mMessages directly, which works because that list is the adapter's
        // backing list in the same order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // One EditText created per selection, used as the input view by the change-username and
        // unblock dialogs.
        final EditText ET = new EditText(this);
        switch (item.getItemId()) {

            // Targets the message author by username, because update finds users by the "username"
            // column.
            case R.id.allow_image:
                String user_block = mMessages.get(info.position).getUserName();

                update("allow_image", user_block, "");


                return true;

            case R.id.block:
                String user_block2 = mMessages.get(info.position).getUserName();

                update("block", user_block2, "");


                return true;

            case R.id.change_username:
                final String user_change_username = mMessages.get(info.position).getUserName();
                ET.setHint("Enter New Username");

                AlertDialog.Builder change_username_bulider = new AlertDialog.Builder(this)
                        .setTitle("New Username")
                        .setMessage("Enter New Username").setView(ET).setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String new_username = ET.getText().toString();
                                update("change_username", user_change_username, new_username);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                change_username_bulider.show();
                return true;


            // Unlike the other actions, this uses the typed username rather than the tapped row,
            // so a user whose messages are hidden can still be unblocked.
            case R.id.unblock:
                ET.setHint("Enter Exact Username to Unblock");

                AlertDialog.Builder unblock_bulider = new AlertDialog.Builder(this)
                        .setTitle("Unblock")
                        .setMessage("Enter Exact Username to Unblock including for example AbcD").setView(ET).setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String user_block = ET.getText().toString();

                                update("unblock", user_block, "");

                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                unblock_bulider.show();
                return true;


            // Opens a new conversation with the tapped author; its onCreate applies the PM-type
            // rules again to that recipient.
            case R.id.private_message:
                String user_message = mMessages.get(info.position).getUserId();
                Intent i = new Intent(getApplicationContext(), ChatPMActivity.class);

                i.putExtra("rec_id", user_message);
                startActivity(i);

                return true;

            // Opens the same full-screen preview as tapping a row, showing the author's profile
            // picture; nothing happens if the author has none.
            case R.id.view_profile:
                if (mMessages.get(info.position).getUser().getParseFile("image") != null) {
                    preview = true;
                    ad_image.setVisibility(View.VISIBLE);
                    note_chat_textview.setVisibility(View.GONE);
                    lvChat.setVisibility(View.GONE);
                    llSend.setVisibility(View.GONE);
                    image_preview.setVisibility(View.VISIBLE);
                    btClose.setVisibility(View.VISIBLE);
                    Picasso.with(getApplicationContext()).load(mMessages.get(info.position).getUser().getParseFile("image").getUrl()).into(image_preview);
                    mAttacher = new PhotoViewAttacher(image_preview);
                }
                return true;

            case R.id.ignore:
                final String ignore_id = mMessages.get(info.position).getUserId();

                // The user's own id is never added, so their own rows stay visible.
                if (ignore_id.equals(sUserId)) {
                    Toast.makeText(getApplicationContext(), "You cannot Put yourself in Ignore List", Toast.LENGTH_LONG).show();

                    return true;
                }
                ignore_ids = sharedPrefs.getString("ignore_ids", "");
                // Appended with no separator. For example ids "ab12" and "cd34" are stored as
                // "ab12cd34", and receiveMessage later matches any id that occurs as a substring
                // of this text.
                ignore_ids = ignore_ids + ignore_id;

                editor = sharedPrefs.edit();
                editor.putString("ignore_ids", ignore_ids);

                // Commit the edits!
                editor.commit();

                Toast.makeText(getApplicationContext(), mMessages.get(info.position).getUser().getUsername() + " Put in Ignore List", Toast.LENGTH_LONG).show();
                final String ignored_name = mMessages.get(info.position).getUser().getUsername();
                // Clears the list and watermark, so the new ignore list is applied to the whole
                // conversation and not only to later rows.
                reloadMessages();

                // Optionally announces the ignore as a message, after the same ban checks used for
                // sending. This row gets no recipient id, unlike the text and image sends.
                if (Application.getConfigHelper().getCheckIgnoreMessage()) {
                    // check if user is banned //
                    try {
                        // fetch() is a blocking network call on the UI thread. Any exception from
                        // these checks ends the action, still reporting the menu item as handled.
                        if (ParseUser.getCurrentUser().fetch().getBoolean("banned")) {
                            return true;
                        }
                        if (Application.getConfigHelper().getCheckBanned_Ids1()) {
                            if (Application.getConfigHelper().getBanned_Ids().contains(ChatRegisterActivity.id(getApplicationContext()))) {

                                return true;
                            }
                        }
                        if (Application.getConfigHelper().getCheckBanned_Ids2()) {
                            if (Application.getConfigHelper().getBanned_Ids2().contains(ChatRegisterActivity.id2())) {
                                return true;
                            }
                        }
                        if (Application.getConfigHelper().getCheckBanned_Ids3()) {
                            if (Application.getConfigHelper().getBanned_Ids3().contains(id3())) {
                                return true;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                    ChatPM chat = new ChatPM();
                    // Set properties
                    chat.setUserId(sUserId);
                    chat.setUser(ParseUser.getCurrentUser());
                    chat.setApp1();
                    chat.setVersion1();
                    chat.setBody(ignored_name + " Put in Ignore List");

                    chat.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                        }
                    });
                }
                return true;

            case R.id.clear:

                // Uses the editor created in onCreate; the in-memory list is reset too, so the
                // reload below shows every author again.
                ignore_ids = "";
                editor.putString("ignore_ids", "");
                editor.commit();
                Toast.makeText(getApplicationContext(), "  Ignore List Cleared", Toast.LENGTH_LONG).show();
                reloadMessages();
                return true;


            default:
                return super.onContextItemSelected(item);
        }
    }

    // Shows the conversation again from its start, so that a changed ignore list applies to it
    private void reloadMessages() {
        date = null;
        mMessages.clear();
        mAdapter.notifyDataSetChanged();
        receiveMessage();
    }

    /**
     * Sets up chat when the user is logged in
     */
    private void startWithCurrentUser() {
        // Failures are only logged; the view fields set in setupMessagePosting stay null if it
        // throws before assigning them.
        try {
            // Reference current user
            sUserId = ParseUser.getCurrentUser().getObjectId();
            Log.e("getUsername", "getUsername" + ParseUser.getCurrentUser().getUsername());
            Log.e("sUserId", "sUserId" + sUserId);
            setupMessagePosting();
        } catch (Exception e) {
            Log.e("startWithCurrentUser", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Switches back to the moderator's saved session after update. other_user_session is cleared
     * only on success, so a failed switch leaves it set and receiveMessage keeps trying for
     * admins.
     */
    protected void login_again() {
        ParseUser.becomeInBackground(current_user_session, new LogInCallback() {
            public void done(ParseUser other_user, ParseException e) {
                if (e == null && other_user != null) {

                    other_user_session = "";
                }
            }
        });
    }

    /**
     * Looks up the target by exact username, then becomes that user's session so their record can
     * be saved. It applies the field changes for the action and saves, then calls login_again
     * whether the save succeeded or failed. A missing user or a failed lookup ends it silently.
     * The action strings must match the literals passed from onContextItemSelected.
     */
    protected void update(final String action, final String user_block, final String new_username) {

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", user_block);
        query.getFirstInBackground(new GetCallback<ParseUser>() {
            public void done(ParseUser other_user, ParseException e) {
                if (e == null && other_user != null) {
                    // change user session
                    other_user_session = other_user.getSessionToken();
                    // act as the other user so their record can be modified
                    ParseUser.becomeInBackground(other_user_session, new LogInCallback() {
                        public void done(ParseUser other_user, ParseException e) {
                            if (e == null && other_user != null) {
                                // The current user is now set to user.

                                if (action.equals("unblock")) {
                                    ParseUser banned_by = other_user.getParseUser("banned_by");
                                    // Unblocking is allowed when this moderator is recorded in
                                    // banned_by, or when the same-moderator rule is switched off
                                    // in config. Otherwise it restores the session and returns
                                    // without saving.
                                    if ((banned_by != null && banned_by.getObjectId().equals(sUserId)) || !Application.getConfigHelper().getCheckSameModUnblock()) {
                                        other_user.put("banned", false);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "You did not block this user so you can unblock", Toast.LENGTH_LONG).show();
                                        login_again();
                                        return;
                                    }
                                }

                                if (action.equals("block")) {
                                    other_user.put("banned", true);
                                    // current_user was captured in onCreate, so banned_by points
                                    // to the moderator even though the active session now belongs
                                    // to the target.
                                    other_user.put("banned_by", current_user);
                                }

                                if (action.equals("change_username")) {

                                    other_user.put("username", new_username);
                                    other_user.put("name_by", current_user);
                                }

                                if (action.equals("allow_image")) {

                                    other_user.put("allow_image", true);
                                    other_user.put("allow_image_by", current_user);
                                }


                                // Only the fields set for the matching action change; an action
                                // name that matches none saves the record unchanged.
                                other_user.saveInBackground(new SaveCallback() {
                                    public void done(ParseException e) {
                                        if (e == null) {


                                            if (action.equals("unblock")) {
                                                Toast.makeText(getApplicationContext(), "User Unblocked", Toast.LENGTH_LONG).show();
                                            }

                                            if (action.equals("block")) {
                                                Toast.makeText(getApplicationContext(), "User blocked", Toast.LENGTH_LONG).show();

                                            }
                                            if (action.equals("change_username")) {
                                                Toast.makeText(getApplicationContext(), "User Name Changed", Toast.LENGTH_LONG).show();

                                            }
                                            if (action.equals("allow_image")) {
                                                Toast.makeText(getApplicationContext(), "User Allowed Image", Toast.LENGTH_LONG).show();

                                            }

                                            // Runs on both success and failure, so the moderator's
                                            // own session is always requested again after the
                                            // save.
                                            login_again();
                                        } else {

                                            login_again();
                                            Toast.makeText(ChatPMActivity.this, "Error:- " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                            }
                        }
                    });

                }

            }
        });

    }


    /**
     * Setup button event handler which posts the entered message to Parse
     */
    private void setupMessagePosting() {
        // Binds the views, creates mMessages as the adapter's backing list and attaches all click
        // handlers; receiveMessage and the Runnable depend on these fields being set.
        if (!Application.getConfigHelper().getNoteChatPM().equals("")) {
            note_chat_textview.setVisibility(View.VISIBLE);
            note_chat_textview.setText(Application.getConfigHelper().getNoteChatPM());
        }


        try {

            // Find the text field and buttons
            image_preview = findViewById(R.id.image_preview);
            etMessage = findViewById(R.id.etMessage);
            btSend = findViewById(R.id.btSend);
            btClose = findViewById(R.id.close);
            btImage = findViewById(R.id.btImage);

            lvChat = findViewById(R.id.lvChat);
            llSend = findViewById(R.id.llSend);
            registerForContextMenu(lvChat);
            mMessages = new ArrayList<>();
            // The adapter keeps a reference to mMessages, so changes to that list followed by
            // notifyDataSetChanged redraw the ListView.
            mAdapter = new ChatPMAdapter(ChatPMActivity.this, sUserId, mMessages);


            ad_image = findViewById(R.id.ad_image);

            // Opens the link stored in config ad slot 5 with ACTION_VIEW.
            ad_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(Application.getConfigHelper().getAdPackage(5)));
                    startActivity(intent);
                }

            });

            // The show flag is read from slot 3 while the image comes from slot 5; an empty URL
            // leaves the view without an image.
            if (Application.getConfigHelper().getAdShow(3)) {
                //download and display image from url
                if (Application.getConfigHelper().getAdImage(5).length() > 0) {
                    Picasso.with(getApplicationContext()).load(Application.getConfigHelper().getAdImage(5)).into(ad_image);
                }

            }


            lvChat.setAdapter(mAdapter);

            // Three outcomes. Tapping one of the user's own rows starts a profile-picture upload.
            // Tapping a row with an image opens the preview. Tapping any other row toggles a
            // mention: the first tap appends the author's name, and the next tap removes it and
            // opens that author's profile picture if one exists. For example, with the text
            // "hello" and Bob's row, the first tap gives "helloBob" and the second tap gives
            // "hello" again.
            lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    if (mAdapter.getItem(position).getUserId().equals(sUserId)) {
                        type = PROFILE;
                        if (ContextCompat.checkSelfPermission(ChatPMActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Request the permission unless a rationale should be shown
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(ChatPMActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                                ActivityCompat.requestPermissions(ChatPMActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                            }
                        } else {

                            // Start the image picker intent
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);

                            // The result comes back in onActivityResult, which uses type (PROFILE
                            // here) to name and route the upload.
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);

                            final Toast toast2 = Toast.makeText(ChatPMActivity.this, "Upload Profile Picture", Toast.LENGTH_LONG);
                            toast2.show();

                        }
                    } else if (mAdapter.getItem(position).getImage() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                        preview = true;
                        ad_image.setVisibility(View.VISIBLE);
                        note_chat_textview.setVisibility(View.GONE);
                        lvChat.setVisibility(View.GONE);
                        llSend.setVisibility(View.GONE);
                        image_preview.setVisibility(View.VISIBLE);
                        btClose.setVisibility(View.VISIBLE);
                        Picasso.with(getApplicationContext()).load(mAdapter.getItem(position).getImage().getUrl()).into(image_preview);
                        mAttacher = new PhotoViewAttacher(image_preview);

                    } else {
                        if (!etMessage.getText().toString().contains(mAdapter.getItem(position).getUserName())) {
                            etMessage.append(mAdapter.getItem(position).getUserName());
                        } else {
                            if (mAdapter.getItem(position).getUser().getParseFile("image") != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                                String edit_message = etMessage.getText().toString().replace(mAdapter.getItem(position).getUserName(), "");
                                etMessage.setText(edit_message);


                                preview = true;
                                ad_image.setVisibility(View.VISIBLE);
                                note_chat_textview.setVisibility(View.GONE);
                                lvChat.setVisibility(View.GONE);
                                llSend.setVisibility(View.GONE);
                                image_preview.setVisibility(View.VISIBLE);
                                btClose.setVisibility(View.VISIBLE);
                                Picasso.with(getApplicationContext()).load(mAdapter.getItem(position).getUser().getParseFile("image").getUrl()).into(image_preview);
                                mAttacher = new PhotoViewAttacher(image_preview);
                            }
                        }
                    }
                }
            });

            // Restores the chat layout the preview replaced; the note shows again only if
            // configured text exists.
            btClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    preview = false;
                    ad_image.setVisibility(View.GONE);
                    if (!Application.getConfigHelper().getNoteChatPM().equals("")) {

                        note_chat_textview.setVisibility(View.VISIBLE);
                    }
                    lvChat.setVisibility(View.VISIBLE);
                    llSend.setVisibility(View.VISIBLE);
                    image_preview.setVisibility(View.GONE);
                    btClose.setVisibility(View.GONE);

                }
            });
            // When send button is clicked, create message object on Parse
            btSend.setOnClickListener(new View.OnClickListener() {
                // Checks run in order: empty text, the local banned flag, a single space, the word
                // filter (which also records the last message), and then server-side and device-id
                // ban checks. Any failure returns without sending or clearing the field.
                public void onClick(View v) {

                    String data = etMessage.getText().toString();

                    if (data.length() == 0) {
                        return;
                    }

                    if (banned) {
                        return;
                    }

                    if (data.equals(" ")) {
                        return;
                    }


                    if (!saveLastMessage(data)) {
                        return;
                    }


                    // check if user is banned //
                    try {
                        // A blocking fetch on the UI thread that refreshes the user's banned flag;
                        // any exception in this block cancels the send.
                        if (ParseUser.getCurrentUser().fetch().getBoolean("banned")) {
                            return;
                        }
                        if (Application.getConfigHelper().getCheckBanned_Ids1()) {
                            if (Application.getConfigHelper().getBanned_Ids().contains(ChatRegisterActivity.id(getApplicationContext()))) {
                                return;
                            }
                        }
                        if (Application.getConfigHelper().getCheckBanned_Ids2()) {
                            if (Application.getConfigHelper().getBanned_Ids2().contains(ChatRegisterActivity.id2())) {
                                return;
                            }
                        }
                        if (Application.getConfigHelper().getCheckBanned_Ids3()) {
                            if (Application.getConfigHelper().getBanned_Ids3().contains(id3())) {
                                return;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("setupMessagePosting", e.toString());
                        return;
                    }
                    // Create a new parseobject
                    ChatPM chat = new ChatPM();
                    // Set properties
                    chat.setUserId(sUserId);
                    chat.setUser(ParseUser.getCurrentUser());
                    chat.setApp1();
                    chat.setUserIdRec(rec_id);
                    chat.setVersion1();
                    chat.setBody(data);
                    // Polls as soon as the save finishes, whatever its outcome, and sets refresh
                    // false so the next timer tick skips its poll.
                    chat.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            receiveMessage();
                            refresh = false;
                        }
                    });
                    // clear text
                    etMessage.setText("");

                    btSend.setEnabled(false);
                }
            });
            // When image button is clicked, pick an image to send
            btImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Marks the coming upload as a chat image for onActivityResult and CheckImage.
                    type = CHAT;

                    if (ContextCompat.checkSelfPermission(ChatPMActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Request the permission unless a rationale should be shown
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(ChatPMActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {

                            ActivityCompat.requestPermissions(ChatPMActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                        }
                    } else {
                        // Start the image picker intent
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("setupMessagePosting", e.toString());
            e.printStackTrace();
        }


    }

    /**
     * Returns Settings.Secure.ANDROID_ID; the ban checks look for it in the third banned-id list
     * with String.contains.
     */
    public String id3() {

        String androidID = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.d("Android", "Android ID : " + androidID);
        return androidID;
    }

    /**
     * Opens the picker once access is granted, using whichever type was set before the request. A
     * denied or cancelled request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Start the image picker intent
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                }
                return;
            }
        }
    }

    // Query messages from Parse so we can load them into the chat adapter
    private void receiveMessage() {


        if (ChatRegisterActivity.banned) {
            banned = true;
        }

        if (Application.getConfigHelper().getCheckLoginMod()) {
            // A moderator acting as another user switches back to their own session
            Boolean role1 = ParseUser.getCurrentUser().getBoolean("admin");
            // Compares object references, not ids. An admin whose session may point elsewhere
            // (another user's session still recorded, or a different user object in
            // ChatRegisterActivity) is switched back to the saved session token.
            if (!other_user_session.equals("") || ChatRegisterActivity.current_user != current_user) {

                if (role1) {
                    ParseUser.becomeInBackground(current_user_session, new LogInCallback() {
                        public void done(ParseUser user, ParseException e) {

                        }
                    });
                }
            }
        }


        // The enabled device filters are combined with the banned condition; with no device filter
        // enabled, the query matches any banned user and marks this user banned.
        if (Application.getConfigHelper().getCheckPreviousBanned()) {


            ParseQuery query = ParseQuery.getQuery("_User");
            if (Application.getConfigHelper().getCheckDevice1()) {
                query.whereEqualTo("device", ChatRegisterActivity.uniqueID);
            }
            if (Application.getConfigHelper().getCheckDevice2()) {
                query.whereEqualTo("device2", ChatRegisterActivity.uniqueID2);

            }
            if (Application.getConfigHelper().getCheckDevice3()) {
                query.whereEqualTo("device3", ChatRegisterActivity.uniqueID3);

            }
            query.whereEqualTo("banned", true);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    if (e == null && object != null) {
                        banned = true;
                    }
                }
            });


        }


        // If a _User row with this userId value is banned, the ban is copied to the record whose
        // objectId is sUserId, keeping the same banned_by. Only after that save succeeds is the
        // flag cleared on the matched row.
        if (Application.getConfigHelper().getCheckBanned()) {

            ParseQuery query = ParseQuery.getQuery("_User");
            query.whereEqualTo("userId", sUserId);
            query.whereEqualTo("banned", true);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject msg, ParseException e) {
                    if (e == null && msg != null) {
                        banned = true;
                        ParseObject object2 = ParseObject.createWithoutData("_User", sUserId);
                        object2.put("banned", true);
                        object2.put("banned_by", msg.getParseUser("banned_by"));
                        object2.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    msg.put("banned", false);
                                    msg.saveInBackground(new SaveCallback() {

                                        @Override
                                        public void done(ParseException e) {
                                        }
                                    });
                                } else {
                                    Log.e("object", "error" + e.getMessage());
                                }
                            }
                        });
                    }
                }
            });
        }
        // Both the sender and recipient columns must be one of the two ids, so the query returns
        // both directions plus each user's rows to themselves. With ids A and B it matches A→B,
        // B→A, A→A and B→B.
        ParseQuery<ChatPM> query = ParseQuery.getQuery(ChatPM.class);
        String[] userIds = {sUserId, rec_id};
        query.whereContainedIn(USER_ID_KEY, Arrays.asList(userIds));
        query.whereContainedIn("userId_rec", Arrays.asList(userIds));
        // Configure limit and sort order
        query.setLimit(Application.getConfigHelper().getChatLimit());
        query.orderByDescending("createdAt");

        query.include("user");

        // With a watermark, only rows newer than date come back. Once the list holds 400 or more
        // rows the bound is dropped, the latest batch is fetched again, and the callback clears
        // the list when it is over 400 before appending.
        if (date != null) {
            if (mMessages.size() < 400) {
                query.whereGreaterThan("createdAt", date);
            }

        }

        // Rows are kept only if their version1 value is above 4 and, when the next flag is on,
        // their app1 value is above 2. Both fields are written on send through setVersion1 and
        // setApp1.
        if (Application.getConfigHelper().getCheckShowLatestVersion()) {
            int version_code = 4;
            query.whereGreaterThan("version1", version_code);
        }

        if (Application.getConfigHelper().getCheckShowApp()) {
            int appid = 2;
            query.whereGreaterThan("app1", appid);
        }


        // Order will show up newest to oldest of this group
        // Execute the query to find the objects asynchronously
        query.findInBackground(new FindCallback<ChatPM>() {
            public void done(List<ChatPM> messages, ParseException e) {
                if (e == null) {

                    try {
                        if (messages != null) {
                            if (messages.size() > 0) {


                                // Read before re-sorting, while index 0 is still the newest row,
                                // so the watermark advances to the latest createdAt in this batch.
                                date = messages.get(0).getCreatedAt();


                                // Reverses the natural ordering defined by ChatPM, which sets the
                                // order in which the batch is appended below.
                                Collections.sort(messages, Collections.reverseOrder());

                                if (!ignore_ids.equals("")) {

                                    List<ChatPM> list1 = new ArrayList<>();
                                    for (ChatPM arrNewItem : messages) {

                                        // Substring test on the concatenated ignore text; any row
                                        // whose sender id occurs in it is dropped.
                                        if (ignore_ids.contains(arrNewItem.getUserId())) {
                                            list1.add(arrNewItem);
                                            Log.e("removed", arrNewItem.getUserId());
                                        }
                                    }

                                    // list1 now holds unwanted items, remove them from original list

                                    messages.removeAll(list1);
                                }

                                // remove duplicate
                                if (Application.getConfigHelper().getCheckDuplicate()) {


                                    List<ChatPM> list2 = new ArrayList<>();

                                    // collect messages that are already shown
                                    for (ChatPM arrNewItem : messages) {


                                        // Relies on ChatPM's equals to recognise rows already
                                        // shown, which matters mainly for the unbounded refetch
                                        // after 400 rows.
                                        if (mMessages.contains(arrNewItem)) {
                                            list2.add(arrNewItem);
                                            Log.e("removed2", arrNewItem.getBody());
                                        }
                                    }


                                    // list2 now holds unwanted items, remove them from original list

                                    if (list2.size() > 0) {
                                        messages.removeAll(list2);
                                    }

                                }

                                // Save the scroll position
                                int index = lvChat.getFirstVisiblePosition();
                                View v = lvChat.getChildAt(0);
                                int top = (v == null) ? 0 : v.getTop();


                                // Caps memory: when the list is over 400 rows it starts again from
                                // only this batch.
                                if (mMessages.size() > 400) {
                                    mMessages.clear();
                                }
                                mMessages.addAll(messages);
                                mAdapter.notifyDataSetChanged();
                                lvChat.setSelectionFromTop(index, top);
                            }
                        }


                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }


                } else {
                    Log.d("message", "Error: " + e.getMessage());


                }


            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK continues; cancelling the picker shows "Image Not Uploaded".
        // data.getData() gives the content URI of the chosen image.
        if (resultCode == RESULT_OK) {
            try {

                switch (requestCode) {
                    case SELECT_PICTURE:

                        // Get the url from data
                        Uri selectedImageUri = data.getData();

                        // Dismissed through hide() in the upload callback or in the catch below.
                        progress = new ProgressDialog(this);
                        progress.setTitle("Loading");
                        progress.setMessage("Wait while uploading...");
                        progress.show();
                        Bitmap profile;
                        profile = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);

                        Log.e("img", profile.getWidth() + " resultCode ");

                        // Integer division by a step factor: width 3500 becomes 233, width 2400
                        // becomes 240, width 1500 becomes 300, width 800 becomes 266 and width 500
                        // becomes 250. Images 300 px wide or smaller keep their size. Height is
                        // divided by the same factor, so the aspect ratio is kept.
                        if (profile.getWidth() > 3000) {
                            profile = Bitmap.createScaledBitmap(profile, profile.getWidth() / 15, profile.getHeight() / 15, false);
                        } else if (profile.getWidth() > 2000) {
                            profile = Bitmap.createScaledBitmap(profile, profile.getWidth() / 10, profile.getHeight() / 10, false);
                        } else if (profile.getWidth() > 1000) {
                            profile = Bitmap.createScaledBitmap(profile, profile.getWidth() / 5, profile.getHeight() / 5, false);
                        } else if (profile.getWidth() > 600) {
                            profile = Bitmap.createScaledBitmap(profile, profile.getWidth() / 3, profile.getHeight() / 3, false);
                        } else if (profile.getWidth() > 300) {
                            profile = Bitmap.createScaledBitmap(profile, profile.getWidth() / 2, profile.getHeight() / 2, false);
                        }
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect.
                        profile.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] blob = stream.toByteArray();
                        String name = "chat.jpg";
                        // The file name comes only from type, which the caller set before opening
                        // the picker.
                        if (type == CHAT) {
                            name = "chat.jpg";
                        } else if (type == PROFILE) {
                            name = "profile.jpg";

                        }
                        file = new ParseFile(name, blob);
                        // On success the file goes to CheckImage when checking is enabled for that
                        // type, otherwise straight to chat_image or save_profile. hide() runs on
                        // both paths; on error it runs twice, which is harmless because dismiss
                        // happens only while the dialog is showing.
                        file.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e != null) {

                                    Toast.makeText(ChatPMActivity.this, "Error Occurred While uploading image ", Toast.LENGTH_LONG).show();
                                    Log.e("image_error", e.getMessage());
                                    hide();
                                } else {

                                    if (type == CHAT) {
                                        if (Application.getConfigHelper().getCheckMessageImage()) {
                                            new CheckImage().execute();
                                        } else {
                                            chat_image();
                                        }

                                    } else if (type == PROFILE) {
                                        if (Application.getConfigHelper().getCheckProfileImage()) {
                                            new CheckImage().execute();
                                        } else {
                                            save_profile();
                                        }
                                    }
                                }
                                hide();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                hide();
                Toast.makeText(this, "Error Occured ", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            try {
                Toast.makeText(this, "Image Not Uploaded ", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "Error Occured ", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts file as an image message after the same ban checks as a text send. Only ParseException
     * from fetch is caught here. The save callback resets count to 0, so the image button is
     * re-enabled only after another getImageShow() timer ticks, and it polls at once with refresh
     * false.
     */
    public void chat_image() {
        // Create a new parseobject
        // check if user is banned //
        try {
            if (ParseUser.getCurrentUser().fetch().getBoolean("banned")) {
                return;
            }
            if (Application.getConfigHelper().getCheckBanned_Ids1()) {
                if (Application.getConfigHelper().getBanned_Ids().contains(ChatRegisterActivity.id(getApplicationContext()))) {
                    return;
                }
            }
            if (Application.getConfigHelper().getCheckBanned_Ids2()) {
                if (Application.getConfigHelper().getBanned_Ids2().contains(ChatRegisterActivity.id2())) {
                    return;
                }
            }
            if (Application.getConfigHelper().getCheckBanned_Ids3()) {
                if (Application.getConfigHelper().getBanned_Ids3().contains(id3())) {
                    return;
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        ChatPM chat = new ChatPM();
        // Set properties
        chat.setUserId(sUserId);
        chat.setUser(ParseUser.getCurrentUser());
        chat.setApp1();
        chat.setVersion1();
        chat.setUserIdRec(rec_id);
        // An empty body marks this as an image-only row; the adapter's getImage() is what the
        // row-tap handler checks to open the preview.
        chat.setBody("");
        chat.setImage(file);

        chat.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                count = 0;
                receiveMessage();
                refresh = false;
            }
        });
        // clear text
        etMessage.setText("");

        btImage.setEnabled(false);

    }

    /**
     * Attaches file to the current user's "image" field. When saving profile images is enabled, it
     * also writes an "Images" row holding the user id, file and type. Both callers reach this only
     * when type is PROFILE, so that row stores 2.
     */
    public void save_profile() {

        ParseUser user = ParseUser.getCurrentUser();
        user.put("image", file);

        user.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    Toast.makeText(ChatPMActivity.this, "Profile Picture Uploaded", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (!Application.getConfigHelper().getCheckSaveProfileImage()) {
            return;

        }
        ParseObject img = new ParseObject("Images");
        // Set properties
        img.put("userId", ParseUser.getCurrentUser().getObjectId());
        img.put("image", file);
        img.put("type", type);
        img.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
            }
        });


    }

    /**
     * Safe to call repeatedly or before any dialog exists, because of the null and isShowing
     * checks.
     */
    public void hide() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens the picker directly, without the storage permission check used by the row tap
            // and image button.
            case R.id.profile:
                type = PROFILE;
                // Start the image picker intent
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);


                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // While a preview is open, back restores the chat layout; otherwise it leaves the
        // activity.
        if (preview) {
            preview = false;
            ad_image.setVisibility(View.GONE);
            if (!Application.getConfigHelper().getNoteChatPM().equals("")) {

                note_chat_textview.setVisibility(View.VISIBLE);
            }
            lvChat.setVisibility(View.VISIBLE);
            llSend.setVisibility(View.VISIBLE);
            image_preview.setVisibility(View.GONE);
            btClose.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Runs the Clarifai check off the UI thread, then posts on the UI thread through chat_image or
     * save_profile according to type. The post happens only if at least one tag scored below the
     * threshold and no "nsfw" tag scored above it.
     */
    class CheckImage extends AsyncTask<Void, Void, String> {
        String msg = "";
        // a tag scored below the threshold: the image is posted once, on the UI thread
        boolean post = false;

        @Override
        protected String doInBackground(Void... params) {
            try {
                Random slot_number = new Random();
                // Picks one of ten configured credential slots, 0 to 9, at random for each check.
                int random = slot_number.nextInt(10);

                ClarifaiClient clarifai;

                clarifai = new ClarifaiClient(Application.getConfigHelper().getImageId(random), Application.getConfigHelper().getImageSecret(random));

                // Sends the uploaded file's URL rather than its bytes, so this runs only after the
                // ParseFile save has completed.
                RecognitionRequest rr = new RecognitionRequest(file.getUrl());
                List<RecognitionResult> results = clarifai.recognize(rr);
                for (Tag tag : results.get(0).getTags()) {
                    System.out.println(tag.getName() + ": " + tag.getProbability());
                    String tag_name = tag.getName();
                    double probability_d = tag.getProbability();
                    // Double.compare gives a positive value when the tag's probability is above
                    // getSafe(), negative when below and 0 when equal. Equal scores neither block
                    // nor allow.
                    int retval = Double.compare(probability_d, Application.getConfigHelper().getSafe());

                    Log.e("tags", tag.getName() + ": " + tag.getProbability());

                    Log.e("retval", retval + ": ");


                    if (retval > 0 && tag_name.equals("nsfw")) {
                        // unsafe image: drop the uploaded file
                        Log.e("nsfw", probability_d + "");
                        file = null;

                        System.out.println("d1 is greater than d2");
                    } else {
                        // Any tag below the threshold, including an "nsfw" tag with low
                        // probability, sets post. With a threshold of 0.85, tags sfw 0.99 and nsfw
                        // 0.01 give post true and keep the file. An nsfw score of 0.9 clears the
                        // file, so nothing is posted.
                        if (retval < 0) {
                            post = true;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception leaves post false, so the image is not posted.
                msg = "Error :" + e.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // Reads the shared file and type at completion, so both must still hold this upload's
            // values when the task finishes.
            if (post && file != null) {
                if (type == CHAT) {
                    chat_image();
                } else if (type == PROFILE) {
                    save_profile();
                }
            }
        }
    }
}
