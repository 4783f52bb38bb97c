/*
 * Builds a translation panel that an activity places over other apps through WindowManager, and
 * wires its buttons to translation, speech, clipboard and saved-history actions. fetch sends the
 * text to a configured translation URL with a key and a target language code. It then shows the
 * decoded reply in the second card and may save the pair as a Translation in the background. The
 * device's saved Translations load into a RecyclerView during construction and are filtered as the
 * input text changes. showFloatView and dismissFloatView share a static showing flag, so dismiss
 * does nothing until a show has set it. The touch listener drags the window by changing the layout
 * parameters' x and y.
 */
package com.zenmera.translation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class FloatViewManager implements TextToSpeech.OnInitListener {

    /**
     * Static, so it is shared by every instance in the process: once any instance is showing,
     * showFloatView on another returns early until dismissFloatView clears the flag.
     */
    private static boolean mIsFloatViewShowing;
    /**
     * Default preferences, read only for the "translation_title" switch that decides whether fetch
     * saves results.
     */
    SharedPreferences sharedPref;
    /**
     * Private PREF_UNIQUE_ID file that holds the "fav_ids" string.
     */
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    private static final String LOG_TAG = "Interstitial";
    private InterstitialAd interstitial;
    private ImageView ad_image;
    private AdRequest adRequest;

    /**
     * Created in the constructor with this object as the init listener; onInit then sets the US
     * locale.
     */
    TextToSpeech mTTS = null;
    private final int ACT_CHECK_TTS_DATA = 1000;
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private Activity mActivity;
    private WindowManager mWindowManager;
    private View mFloatView;
    private WindowManager.LayoutParams mFloatViewLayoutParams;

    /**
     * Raw screen coordinates: First is where the current gesture went down, and Last is the
     * previous event of that gesture.
     */
    private int mFloatViewLastX, mFloatViewLastY, mFloatViewFirstX, mFloatViewFirstY;
    /**
     * Becomes true once a single-pointer gesture has moved past the threshold, false again when the
     * next gesture goes down. It is returned from onTouch so that a drag is not also delivered as a
     * click.
     */
    private boolean mFloatViewTouchConsumedByMove = false;

    /**
     * Builds the whole panel but adds nothing to the screen; showFloatView does that. It also
     * starts TTS, picks an API key and starts the history query.
     */
    @SuppressLint("InflateParams")
    public FloatViewManager(Activity activity) {

        mActivity = activity;

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // Assigned before anything else uses it, because the preference, dialog, TTS and resource
        // lookups below all read context.
        context = activity;
        // Inflated with no parent because its real parent is the overlay window added in
        // showFloatView.
        mFloatView = inflater.inflate(R.layout.float_view_layout, null);

        content = mFloatView.findViewById(R.id.content);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        frameLayout = mFloatView.findViewById(R.id.frame_layout);
        imageButtonClose = mFloatView.findViewById(R.id.imageButtonClose);
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFloatView();
            }
        });

        imageButtonCloseFinal = mFloatView.findViewById(R.id.imageButtonCloseFinal);
        imageButtonCloseFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFloatView();
            }
        });

        imageButtonMin = mFloatView.findViewById(R.id.imageButtonMin);
        imageButtonMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minFloatView();
            }
        });

        imageButtonIcon = mFloatView.findViewById(R.id.imageIcon);
        imageButtonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxFloatView();
            }
        });

        // The touch listener returns true for drags, so a drag does not also reach this click
        // listener.
        mFloatView.setOnClickListener(mFloatViewOnClickListener);
        mFloatView.setOnTouchListener(mFloatViewOnTouchListener);

        mFloatViewLayoutParams = new WindowManager.LayoutParams();

        mFloatViewLayoutParams.format = PixelFormat.TRANSLUCENT;
        // Lets touches outside the panel's bounds pass to the windows behind it.
        mFloatViewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY, so TYPE_TOAST is only
        // used on older releases.
        mFloatViewLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;

        mFloatViewLayoutParams.gravity = Gravity.CENTER;

        mFloatViewLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mFloatViewLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Replaces the CENTER gravity set above, so x and y become pixel offsets from the top-left
        // corner. The panel starts at the left edge, 100 px down.
        mFloatViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mFloatViewLayoutParams.x = 0;
        mFloatViewLayoutParams.y = 100;


        progress = new ProgressDialog(context);
        // Initialisation is asynchronous; its result arrives later in onInit.
        mTTS = new TextToSpeech(context, this);
        sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        // Defaults to an empty string when nothing has been saved yet; the favourite button
        // appends object ids to this value.
        fav_ids = sharedPrefs.getString("fav_ids", "");
        editor = sharedPrefs.edit();


        client = new AsyncHttpClient();
        // nextInt(10) gives 0 to 9; the config helper maps that index to a key, and this instance
        // uses the same key for every request it sends.
        int number2 = new Random().nextInt(10);
        key = Application.getConfigHelper().getTranslationKey(number2);
        data = mFloatView.findViewById(R.id.data_edittext);
        txt_meaning = mFloatView.findViewById(R.id.meaning_edittext);
        btn_translate = mFloatView.findViewById(R.id.btn_translate);
        btn_back = mFloatView.findViewById(R.id.btn_back);
        btn_translate_to_eng = mFloatView.findViewById(R.id.btn_translate_to_eng);
        btn_translate_to_urdu = mFloatView.findViewById(R.id.btn_translate_to_urdu);
        btn_translate_auto = mFloatView.findViewById(R.id.btn_translate_auto);
        rvTranslation = mFloatView.findViewById(R.id.history);
        btn_swap = mFloatView.findViewById(R.id.btn_swap);
        btn_camera = mFloatView.findViewById(R.id.btn_camera);
        btn_close = mFloatView.findViewById(R.id.btn_close);
        btn_copy = mFloatView.findViewById(R.id.btn_copy);
        btn_fav = mFloatView.findViewById(R.id.btn_fav);
        btn_mic = mFloatView.findViewById(R.id.btn_mic);
        btn_vol1 = mFloatView.findViewById(R.id.btn_vol1);
        btn_vol2 = mFloatView.findViewById(R.id.btn_vol2);
        txt_lang1 = mFloatView.findViewById(R.id.txt_lang1);
        txt_lang2 = mFloatView.findViewById(R.id.txt_lang2);
        card_view1 = mFloatView.findViewById(R.id.card_view);
        card_view2 = mFloatView.findViewById(R.id.card_view2);
        layout_cardview1 = mFloatView.findViewById(R.id.card1_layout);
        spinner_from = mFloatView.findViewById(R.id.spinner_from);
        spinner_to = mFloatView.findViewById(R.id.spinner_to);
        // fetch indexes these by the spinners' selected positions. A position past an array's end
        // throws there and is caught by the inner catch, so that translation is not saved.
        lang_from = context.getResources().getStringArray(R.array.lang_from);
        lang_to = context.getResources().getStringArray(R.array.lang_to);

        btn_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Clearing the input runs the text watcher with an empty string, and since every string
        // contains "", the full history is shown again.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.setText("");
            }
        });

        btn_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Translation", txt_meaning.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show();
            }
        });


        // Does nothing until a save in fetch has succeeded and set translationObject. Ids are
        // joined with no separator, so saving "abc" and then "def" stores "abcdef", and each click
        // appends the current id again.
        btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (translationObject != null) {
                    fav_ids += translationObject.getObjectId();
                    // apply writes to disk in the background; fav_ids in memory already holds the
                    // new value.
                    editor = sharedPrefs.edit();
                    editor.putString("fav_ids", fav_ids);
                    Log.e("fav_ids", fav_ids);
                    editor.apply();

                }
            }
        });

        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is checked at runtime only from API 23 on; a missing
                // permission leads to requestPermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermission()) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        requestPermission();
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Pre-fills the input from the activity's "text" extra. This runs before the text watcher
        // is attached below, so the pre-fill does not trigger filtering.
        try {
            Bundle inBundle = mActivity.getIntent().getExtras();
            if (inBundle != null) {
                if (inBundle.getString("text") != null) {
                    String text = inBundle.getString("text");
                    Log.e("text", " " + text);

                    data.setText(text);
                    translation_type = 1;
                    this.text = data.getText().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        btn_translate_auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check compares the untrimmed text with "", so input made only of spaces passes
                // and reaches fetch as an empty string after the trim below.
                if (check() != true) {
                    Toast.makeText(context, "Enter Something First, Matlab hadd hi ho gaee hai", Toast.LENGTH_LONG).show();
                    return;
                }
                // The target language code is reset to "ur" on every press and sent as the lang
                // parameter.
                lang = "ur";
                hide_both_keyboards();
                // Overwrites the untrimmed value that check just stored, so fetch sends and saves
                // the trimmed text.
                text = data.getText().toString().trim();
                fetch();
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                card_view2.setVisibility(View.GONE);
                card_view1.setVisibility(View.VISIBLE);
            }
        });

        btn_vol1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both speak buttons use mode 1, so pressing one while the other is speaking
                // queues the new text after the current speech.
                text_to_speech(data.getText().toString().trim(), 1);
            }
        });
        btn_vol2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_to_speech(txt_meaning.getText().toString().trim(), 1);
            }
        });


        // Created before the adapter, which receives this same list, and before the query callback
        // and text watcher that read and fill it.
        translationList = new ArrayList<>();
        // The device's ANDROID_ID tags each saved Translation and limits the history query below
        // to this device.
        userId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mAdapter = new TranslationAdapter(context, translationList);
        rvTranslation.setLayoutManager(new LinearLayoutManager(context));
        rvTranslation.setAdapter(mAdapter);
        // This device's saved translations, newest first
        ParseQuery<Translation> query = ParseQuery.getQuery(Translation.class);
        query.whereEqualTo("userId", userId);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<Translation>() {
            @Override
            public void done(List<Translation> translations, ParseException e) {
                // On a query error the history stays empty and nothing is reported.
                if (e == null) {
                    translationList.addAll(translations);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });


        data.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Case-insensitive substring match on the source text: typing "HEL" keeps "hello
                // world". A new list is passed to filterList, so translationList itself is never
                // reduced.
                ArrayList<Translation> temp = new ArrayList<>();
                for (Translation d : translationList) {
                    Log.e("from edit", d.getFrom() + s.toString());
                    if (d.getFrom().toLowerCase().contains(s.toString().toLowerCase())) {
                        temp.add(d);
                    }
                }
                mAdapter.filterList(temp);
                if (temp.size() > 0) {

                }


            }
        });


    }


    private static final String PREF_UNIQUE_ID = "PREF_TRANS";
    String[] lang_from;
    String[] lang_from_codes;
    String[] lang_to;
    String[] lang_to_codes;
    /**
     * Set by onInit when the US locale is missing or unsupported.
     */
    private String error = "";
    AsyncHttpClient client;
    ProgressDialog progress;
    EditText data;
    TextView txt_meaning;
    Button btn_translate, btn_back, btn_translate_to_eng, btn_translate_to_urdu, btn_translate_auto;
    RecyclerView rvTranslation;
    ImageButton btn_swap;
    AppCompatImageButton btn_camera, btn_close, btn_copy, btn_fav, btn_mic, btn_vol1, btn_vol2;
    TextView txt_lang1, txt_lang2;
    TranslationAdapter mAdapter;
    CardView card_view1, card_view2;
    RelativeLayout layout_cardview1;
    String key = "";
    String text;
    ArrayList<Translation> translationList;
    /**
     * The last Translation whose background save succeeded; it stays null until then, which keeps
     * the favourite button inactive.
     */
    ParseObject translationObject;
    String meaning = "";
    LinearLayout content;
    FrameLayout frameLayout;
    int translation_type = 1;
    int number2 = 0;
    /**
     * Target language code sent as the lang query parameter.
     */
    String lang = "ur";
    CardView cardview1;
    ImageButton imageButtonClose, imageButtonCloseFinal, imageButtonMin, imageButtonIcon;
    private Spinner spinner_from, spinner_to;
    private int GALLERY_REQUEST = 101;
    private static final int PERMISSION_REQUEST_CODE = 100;
    Context context;
    private String fav_ids;
    String userId;

    /**
     * TextToSpeech calls this once its engine is ready or has failed; on failure only a toast is
     * shown and mTTS is kept.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (mTTS != null) {
                // setLanguage reports LANG_MISSING_DATA or LANG_NOT_SUPPORTED through its return
                // value rather than by throwing.
                int result = mTTS.setLanguage(Locale.US);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
                    error = "Language is not supported";
            }
        } else {
            Toast.makeText(context, "TTS initialization failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Side effect: stores the raw, untrimmed input in text. It returns false only when the input
     * is exactly empty.
     */
    private boolean check() {
        text = data.getText().toString();
        if (text.equals("")) {
            return false;
        } else
            return true;
    }

    /**
     * Returns false when there is no active network, or when the lookup throws.
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = cm.getActiveNetworkInfo();
            if (nwInfo != null && nwInfo.isConnectedOrConnecting()) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connected;
    }

    /**
     * Reads the text and lang fields, so callers set both first. The reply fills txt_meaning,
     * switches to the result card and may be saved.
     */
    public void fetch() {

        // Only the request carries the percent-encoded form; text keeps what was typed, which is
        // what gets saved. UTF-8 is always available in Java, so the catch does not run in
        // practice.
        String encoded = text;
        try {
            encoded = URLEncoder.encode(text, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only the text is encoded, not the key or lang. For example, "good day" is sent as
        // text=good+day&lang=ur, because URLEncoder turns spaces into '+'.
        client.get(Application.getConfigHelper().getTranslationUrl() + "?key=" + key + "&text=" + encoded + "&lang=" + lang, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // The progress dialog shows before the request goes out; any exception from
                // showing it is only printed, and the request continues.
                try {
                    progress.setTitle("Loading");
                    progress.setMessage("Wait while Translating...");
                    progress.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    meaning = new String(response, "UTF-8");

                    // The body is read as UTF-8 and then passed through Html.fromHtml, which
                    // strips tags and decodes entities, so "a &amp; b" becomes "a & b".
                    meaning = Html.fromHtml(meaning).toString();
                    Log.e("translation", meaning);


                    txt_meaning.setText(meaning);
                    if (progress != null) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                    }

                    // Swaps to the result card; btn_back swaps back.
                    card_view1.setVisibility(View.GONE);
                    card_view2.setVisibility(View.VISIBLE);
                    try {
                        if (Application.getConfigHelper().getTranslationSave()) {
                            // getBoolean defaults to true, so saving is on until the user has
                            // stored false for "translation_title".
                            if (sharedPref.getBoolean("translation_title", true) == true) {
                                final Translation translation = new Translation();
                                translation.setFrom(text);
                                translation.setTo(meaning);
                                translation.setLangFrom(lang_from[spinner_from.getSelectedItemPosition()]);
                                translation.setLangTo(lang_to[spinner_to.getSelectedItemPosition()]);
                                translation.setUserId(userId);
                                // The list is only updated once the save succeeds. Inserting at
                                // index 0 keeps it newest first, like the initial query.
                                translation.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                        } else {
                                            translationObject = translation;
                                            translationList.add(0, translation);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "Error Occurred", Toast.LENGTH_LONG).show();
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });

    }


    /**
     * Mode 1 adds to the speech queue; any other mode drops queued speech and speaks at once.
     */
    private void text_to_speech(String text, int mode) {
        if (mode == 1) {
            mTTS.speak(text, TextToSpeech.QUEUE_ADD, null);
        } else
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }


    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * When Android says a rationale should be shown, nothing happens. Otherwise the system dialog
     * opens, and its result goes to the activity's onRequestPermissionsResult with code 100.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, READ_EXTERNAL_STORAGE)) {
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Collapses to the icon and the final close button; a background resource of 0 removes the
     * panel colour, so only the icon is visible.
     */
    public void minFloatView() {
        imageButtonClose.setVisibility(View.GONE);
        imageButtonMin.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        imageButtonIcon.setVisibility(View.VISIBLE);
        imageButtonCloseFinal.setVisibility(View.VISIBLE);
        frameLayout.setBackgroundResource(0);
    }

    /**
     * Reverses minFloatView and restores the primary-colour background.
     */
    public void maxFloatView() {
        imageButtonClose.setVisibility(View.VISIBLE);
        imageButtonMin.setVisibility(View.VISIBLE);
        content.setVisibility(View.VISIBLE);
        imageButtonIcon.setVisibility(View.GONE);
        imageButtonCloseFinal.setVisibility(View.GONE);
        frameLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
    }

    /**
     * The flag is cleared at once on the calling thread, while the removal is posted to the UI
     * thread. A second call made before that removal runs returns early instead of removing twice.
     */
    public void dismissFloatView() {
        if (!mIsFloatViewShowing) {
            return;
        }

        mIsFloatViewShowing = false;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWindowManager != null) {
                    // Removes the view synchronously, which also detaches it from the window at
                    // once.
                    mWindowManager.removeViewImmediate(mFloatView);
                }
            }
        });
    }

    /**
     * The flag is set before the add is posted, so a repeated call made before the UI thread runs
     * does not add the view twice.
     */
    public void showFloatView() {
        if (mIsFloatViewShowing) {
            return;
        }

        mIsFloatViewShowing = true;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    // Kept in the field, because dismissFloatView and the drag handler reuse this
                    // manager to remove and move the view.
                    mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                    if (mWindowManager != null) {
                        mWindowManager.addView(mFloatView, mFloatViewLayoutParams);
                    }
                }
            }
        });
    }

    private View.OnClickListener mFloatViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "Float view is clicked!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Moves the overlay while the finger drags it. The check against the 5 px threshold uses
     * positions stored before this event, and movement below that threshold is not applied to the
     * window.
     */
    private View.OnTouchListener mFloatViewOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            WindowManager.LayoutParams lp = mFloatViewLayoutParams;
            // Worked case: down at (200,300), moves to (203,302) and (210,306) leave the window
            // still. The delta stays under 5 on both axes (0,0 and then 3,2). A move to (215,310)
            // then sees a delta of (10,6) and shifts the window by (5,4).
            int deltaX = mFloatViewLastX - mFloatViewFirstX;
            int deltaY = mFloatViewLastY - mFloatViewFirstY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mFloatViewLastX = (int) event.getRawX();
                    mFloatViewLastY = (int) event.getRawY();
                    mFloatViewFirstX = mFloatViewLastX;
                    mFloatViewFirstY = mFloatViewLastY;
                    mFloatViewTouchConsumedByMove = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) event.getRawX() - mFloatViewLastX;
                    int dy = (int) event.getRawY() - mFloatViewLastY;
                    mFloatViewLastX = (int) event.getRawX();
                    mFloatViewLastY = (int) event.getRawY();
                    // Both axes must stay under 5 to count as no drag; reaching 5 on either axis
                    // starts moving the window.
                    if (Math.abs(deltaX) < 5 && Math.abs(deltaY) < 5) {
                        mFloatViewTouchConsumedByMove = false;
                    } else {
                        // Moves only with one finger; with more pointers the gesture is not
                        // treated as a drag.
                        if (event.getPointerCount() == 1) {
                            lp.x += dx;
                            lp.y += dy;
                            mFloatViewTouchConsumedByMove = true;
                            if (mWindowManager != null) {
                                mWindowManager.updateViewLayout(mFloatView, lp);
                            }
                        } else {
                            mFloatViewTouchConsumedByMove = false;
                        }
                    }
                    break;
                default:
            }

            // Returning true consumes the event, so a finished drag does not also fire the click
            // listener.
            return mFloatViewTouchConsumedByMove;
        }
    };

    /**
     * Works on the static mKeyboardView; any exception, including one from a null reference, is
     * only printed, so the translate button still goes on to fetch.
     */
    public void hide_both_keyboards() {
        try {
            mKeyboardView.setVisibility(View.GONE);
            mKeyboardView.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Static, so every instance shares one keyboard and one keyboard view.
     */
    static Keyboard mKeyboard;
    static KeyboardView mKeyboardView;
}
