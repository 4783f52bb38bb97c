/*
 * Robolectric tests of ZenmeRaTranslationActivity1 against the translation API. translate() clears
 * the result box, types the input, clicks a button and waits until either a result or a new toast
 * arrives, then returns the trimmed result. btn_translate picks the direction from the input,
 * while btn_translate_to_urdu and btn_translate_to_eng force it. Empty input, no network and
 * unknown keys must each give a toast and no result, and a configured ad slot must show its image
 * and open its link.
 */
package com.zenmera.translation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ZenmeRaTranslationActivity1Test extends AppTest {

    /** Types the text, presses the button and returns the result box once the answer is in. */
    private static String translate(ZenmeRaTranslationActivity1 activity, String text, int button) throws Exception {
        EditText data = activity.findViewById(R.id.data_edittext);
        EditText meaning = activity.findViewById(R.id.meaning_edittext);
        // Clearing the result first lets a non-empty length mean a fresh answer to this click.
        meaning.setText("");
        data.setText(text);
        // Gives the input focus before the click, as it would have after typing.
        shadowOf(activity).setCurrentFocus(data);
        // Counting toasts before the click lets a refusal, which shows a toast and no result, also
        // end the wait.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(button).performClick();
        waitFor(() -> meaning.length() > 0 || ShadowToast.shownToastCount() > toasts);
        return meaning.getText().toString().trim();
    }

    @Test
    public void translatesThroughTheApi() throws Exception {
        ZenmeRaTranslationActivity1 activity = Robolectric.setupActivity(ZenmeRaTranslationActivity1.class);
        // The same button sends English to Urdu and the Urdu result back to English.
        assertEquals("ہیلو دوست", translate(activity, "hello friend", R.id.btn_translate));
        assertEquals("hello friend", translate(activity, "ہیلو دوست", R.id.btn_translate));
        assertEquals("کیسے ہیں آپ ?", translate(activity, "How are you ?", R.id.btn_translate_to_urdu));
        // Forcing English on English input returns it unchanged.
        assertEquals("hello friend", translate(activity, "hello friend", R.id.btn_translate_to_eng));
    }

    @Test
    public void asciiRuleSendsPunctuatedEnglishToUrdu() throws Exception {
        ZenmeRaTranslationActivity1 activity = Robolectric.setupActivity(ZenmeRaTranslationActivity1.class);
        // English with spaced punctuation still goes to Urdu, and the punctuation is kept.
        assertEquals("ہیلو , دوست ?", translate(activity, "hello , friend ?", R.id.btn_translate));
    }

    @Test
    public void refusesEmptyInputAndNoConnection() throws Exception {
        ZenmeRaTranslationActivity1 activity = Robolectric.setupActivity(ZenmeRaTranslationActivity1.class);
        assertEquals("", translate(activity, "", R.id.btn_translate));
        assertEquals("Enter Something First", ShadowToast.getTextOfLatestToast());

        // With no active network the screen must refuse before calling the API.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("", translate(activity, "hello", R.id.btn_translate));
        assertEquals("Make Sure Internet is Connected, Try Again ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownKeyShowsError() throws Exception {
        // With unknown keys the API call fails and only the error toast appears.
        setConfig(unknownKeys());
        ZenmeRaTranslationActivity1 activity = Robolectric.setupActivity(ZenmeRaTranslationActivity1.class);
        assertEquals("", translate(activity, "hello", R.id.btn_translate));
        assertEquals("Error Occurred", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adSlotShowsItsImageAndOpensItsLink() throws Exception {
        // Eleven key/value pairs: for each slot i, "ad_image"+i gets an image URL and
        // "ad_package"+i its store link, for example slot 2 sets indexes 8 to 11, and "ad_show2"
        // turns the slot on.
        Object[] slots = new Object[22];
        slots[20] = "ad_show2";
        slots[21] = true;
        for (int i = 0; i < 5; i++) {
            slots[4 * i] = "ad_image" + i;
            slots[4 * i + 1] = SERVER + "/health";
            slots[4 * i + 2] = "ad_package" + i;
            slots[4 * i + 3] = "market://details?id=slot" + i;
        }
        setConfig(slots);
        ZenmeRaTranslationActivity1 activity = Robolectric.setupActivity(ZenmeRaTranslationActivity1.class);
        View ad = activity.findViewById(R.id.ad_image);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // activity.number2 is the slot the screen picked, so the opened link must be that slot's.
        assertEquals("market://details?id=slot" + activity.number2, opened.getDataString());
    }
}
