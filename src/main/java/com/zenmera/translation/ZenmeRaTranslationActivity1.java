/*
 * Translation screen that sends the typed text to an HTTP translation service and shows the reply,
 * alongside a banner, an optional interstitial and a config-driven image ad. onCreate picks a
 * random API key and ad index and wires the three buttons. Each button sets lang and text, calls
 * check, and then calls fetch. fetch builds the request from the config URL, the key, the encoded
 * text and lang. Its handler fills the meaning field and dismisses the shared progress dialog.
 * MyAsyncTask is a second path through the Translate library that picks the target by
 * translation_type and can save the pair to Parse.
 */
package com.zenmera.translation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class ZenmeRaTranslationActivity1 extends Activity {
    private static final String LOG_TAG = "Interstitial";
    EditText txt_meaning;
    EditText data;
    String text;
    Context context;
    Button btn_translate;
    String meaning = "";
    Button btn_translate_to_eng, btn_translate_to_urdu;
    ProgressDialog progress;
    /**
     * Read only by MyAsyncTask: 1 picks the target from the text, 2 forces Urdu and 3 forces
     * English. In this file it is only ever set to 1.
     */
    int translation_type = 1;

    /**
     * Ad slot index from 0 to 4, drawn once in onCreate and used for both the ad image and the
     * package it opens.
     */
    int number2 = 0;
    /**
     * Target language code appended to the request; each button sets it before fetch reads it.
     */
    String lang = "ur";
    private InterstitialAd interstitial;
    /**
     * Chosen once per onCreate, so every request from this screen uses the same key.
     */
    String key = "";
    AsyncHttpClient client;
    private ImageView ad_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translate_urdu1);
        context = getApplicationContext();
        number2 = new Random().nextInt(5);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        mAdView.loadAd(adRequest);
        // nextInt(2) yields 0 or 1, so about half of launches build an interstitial and the rest
        // show only the banner.
        if(new Random().nextInt(2)==1)
        {
            interstitial = new InterstitialAd(ZenmeRaTranslationActivity1.this);
            // Insert the Ad Unit ID
            interstitial.setAdUnitId(getString(R.string.ad_interestial));

            interstitial.loadAd(adRequest);

            // Prepare an Interstitial Ad Listener
            interstitial.setAdListener(new AdListener() {
                // Shows the interstitial as soon as it finishes loading, without waiting for any
                // user action.
                public void onAdLoaded() {
                    Log.d(LOG_TAG, "onAdLoaded");
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    Log.d(LOG_TAG, "Error Code : "+errorCode);
                }

            });
        }

        progress = new ProgressDialog(ZenmeRaTranslationActivity1.this);
        client = new AsyncHttpClient();
        // nextInt(10) gives 0 to 9, selecting translation_key0 to translation_key9. A key missing
        // on the server falls back to the config helper's default.
        int number = new Random().nextInt(10);
        key = Application.getConfigHelper().getTranslationKey(number);
        txt_meaning = findViewById(R.id.meaning_edittext);
        data = findViewById(R.id.data_edittext);
        btn_translate = findViewById(R.id.btn_translate);
        btn_translate_to_eng = findViewById(R.id.btn_translate_to_eng);
        btn_translate_to_urdu = findViewById(R.id.btn_translate_to_urdu);

        ad_image = findViewById(R.id.ad_image);
        ad_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens whatever the ad_package entry for number2 holds, via ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Application.getConfigHelper().getAdPackage(number2))));

            }
        });

        // Visibility depends on the ad_show2 flag whatever number2 is, while the image and package
        // use number2. An empty image string leaves the view's visibility unchanged.
        if(Application.getConfigHelper().getAdShow(2) && Application.getConfigHelper().getAdImage(number2).length()>0)
        {
            ad_image.setVisibility(View.VISIBLE);
            Picasso.with(getApplicationContext())
                    .load(Application.getConfigHelper().getAdImage(number2))
                    .into(ad_image);
        }

        btn_translate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              // Only MyAsyncTask reads this; fetch relies on lang instead.
              translation_type = 1;
                text = data.getText().toString();
                if (!check())
                    return;
                // True only for text made of ASCII characters, which is sent to Urdu. Anything
                // else goes to English, including Urdu script. For example, "How are you?" is
                // translated to Urdu.
                boolean isAscii = text.matches("^\\p{ASCII}+$");
                if (isAscii) {
                    lang = "ur";
                } else {
                    lang = "en";
                }
                fetch();


            }
        });

        btn_translate_to_urdu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View w) {
                // check reads the input into text itself, so text is current before fetch even
                // though the assignment below sets it again.
                if (!check())
                    return;
                lang = "ur";
                text = data.getText().toString();
                fetch();
            }
        });

        btn_translate_to_eng.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View w) {

                lang = "en";
                text = data.getText().toString();
                if (!check())
                    return;
                fetch();
            }
        });

    }


    /**
     * Returns false with a toast for empty input, or when isConnected fails, which shows its own
     * toast. Input made only of spaces passes.
     */
    private boolean check() {
        text = data.getText().toString();

        if (text.equals("")) {
            Toast.makeText(getApplicationContext(), "Enter Something First", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!isConnected())
            return false;
        return true;

    }

    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no connection, while a network that is still connecting
        // counts as connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (!isConnected)
            Toast.makeText(ZenmeRaTranslationActivity1.this, "Make Sure Internet is Connected, Try Again ", Toast.LENGTH_LONG).show();
        return isConnected;
    }

    public void fetch() {
        // Example: text "good night" with lang ur gives ...?key=K&text=good+night&lang=ur, because
        // URLEncoder turns spaces into plus signs. The key and lang are appended without encoding.
        client.get(Application.getConfigHelper().getTranslationUrl() + "?key=" + key + ""
                + "&text=" + URLEncoder.encode(text) + "&lang=" + lang, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // Runs before the request is sent: shows the dialog that the success and failure
                // handlers dismiss, and hides the keyboard for the focused view.
                progress.setTitle("Loading");
                progress.setMessage("Wait while Translating...");
                progress.show();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);


            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // The whole body is decoded as UTF-8 and passed through Html.fromHtml, which
                    // drops markup tags and resolves entities, so the field shows the text content
                    // of the service's reply.
                    meaning = new String(response, "UTF-8");
                    meaning = Html.fromHtml(meaning).toString();
                    Log.e("tranlsation", meaning);
                    txt_meaning.setText(meaning);
                    if (progress != null && progress.isShowing())
                        progress.dismiss();
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    e.printStackTrace();
                }

                // called when response HTTP status is "200 OK"
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(context, "Error Occurred", Toast.LENGTH_LONG)
                        .show();
                // The dialog opened in onStart must be closed here too, or it stays over the
                // screen after a failed request.
                if (progress != null && progress.isShowing())
                    progress.dismiss();
                // called when the request fails or the response HTTP status is an error (eg. 401, 403, 404)
            }


        });

    }


    @Override
    protected void onDestroy() {
        // The window of a dialog still showing would leak, and a late answer would find it gone
        client.cancelAllRequests(true);
        if (progress != null && progress.isShowing())
            progress.dismiss();
        super.onDestroy();
    }

    /**
     * Alternative translation path through the Translate library; onPreExecute shows the shared
     * dialog on the UI thread before doInBackground runs.
     */
    class MyAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        protected void onPreExecute() {

            progress.setTitle("Loading");
            progress.setMessage("Wait while getting data...");
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Credentials are read from config on every run, so a refreshed config takes effect on
            // the next task.
            Translate.setClientId(Application.getConfigHelper().getId());
            Translate.setClientSecret(Application.getConfigHelper().getSecret());

            try {
                boolean isAscii = text.matches("^\\p{ASCII}+$");

                // Same rule as the main button: text made only of ASCII characters goes to Urdu,
                // and anything else goes to English.
                if (translation_type == 1) {
                    if (isAscii) {
                        meaning = Translate.execute(text, Language.URDU);
                    } else {
                        meaning = Translate.execute(text, Language.ENGLISH);

                    }


                } else if (translation_type == 2) {
                    meaning = Translate.execute(text, Language.URDU);
                } else if (translation_type == 3) {
                    meaning = Translate.execute(text, Language.ENGLISH);
                }
            } catch (Exception e) {
                // Any exception, not only a network one, becomes this message, which onPostExecute
                // then shows as if it were a translation.
                meaning = "Make Sure Internet is connected";
                if (progress != null && progress.isShowing())
                    progress.dismiss();
            }

            // Always true, so onPostExecute cannot tell success from failure by its argument.
            return true;
        }

        protected void onPostExecute(Boolean result) {
            txt_meaning.setText(meaning);
            if (progress != null && progress.isShowing())
                progress.dismiss();
            try {
                // When translation_save is on, which is the default, the input and the shown
                // result are saved as a Translation object in the background. This includes the
                // error message after a failure.
                if(Application.getConfigHelper().getTranslationSave())
                {
                ParseObject parseObject = new ParseObject("Translation");
                parseObject.put("from", text);
                parseObject.put("to", meaning);
                parseObject.saveInBackground();
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the input field's window token rather than the focused
                // view's.
                imm.hideSoftInputFromWindow(data.getWindowToken(), 0);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

}
