/*
 * Robolectric tests of the floating translation panel that FloatViewActivity adds as an overlay
 * window. show() grants the overlay permission, starts the host with a "text" extra and returns
 * the single window with id frame_layout; controller and host are shared by the helpers and
 * destroyed after each test. The tests cover translation and its saved Translation record keyed by
 * ANDROID_ID, the history filter, favourites, copy and speech, minimising and dragging, and asking
 * for the overlay permission.
 */
package com.zenmera.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

public class FloatViewActivityTest extends AppTest {
    private ActivityController<FloatViewActivity> controller;
    private FloatViewActivity host;

    /** Starts the host with this text; returns the panel that it added over other apps. */
    private View show(String text) {
        // Granting first lets the host add the panel at once instead of asking for the permission.
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildActivity(FloatViewActivity.class, new Intent().putExtra("text", text)).setup();
        host = controller.get();
        List<View> panels = panels();
        // Exactly one panel: a second would mean the host added it twice.
        assertEquals(1, panels.size());
        return panels.get(0);
    }

    /** The panels that the window manager shows. */
    private List<View> panels() {
        List<View> panels = new ArrayList<>();
        // Only windows with id frame_layout count, so other windows the window manager holds are
        // left out.
        for (View window : ((ShadowWindowManagerImpl) shadowOf((WindowManager) host.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.getId() == R.id.frame_layout) {
                panels.add(window);
            }
        }
        return panels;
    }

    @After
    public void closeHost() {
        controller.destroy();
    }

    private static void touch(View panel, int action, int x) {
        // Down time 0, event time now, y fixed at 1 and no meta state, so only the horizontal
        // position changes between events.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 1, 0);
        panel.dispatchTouchEvent(event);
    }

    private static int historySize(View panel, String typed) {
        ((EditText) panel.findViewById(R.id.data_edittext)).setText(typed);
        return ((RecyclerView) panel.findViewById(R.id.history)).getAdapter().getItemCount();
    }

    @Test
    public void translatesSavesAndActsOnTheResult() throws Exception {
        View panel = show("hello friend");
        TextView meaning = panel.findViewById(R.id.meaning_edittext);
        // A result shows card_view2 and hides the input card_view.
        panel.findViewById(R.id.btn_translate_auto).performClick();
        waitFor(() -> panel.findViewById(R.id.card_view2).getVisibility() == View.VISIBLE);
        assertEquals("ہیلو دوست", meaning.getText().toString().trim());
        assertEquals(View.GONE, panel.findViewById(R.id.card_view).getVisibility());

        String device = Settings.Secure.getString(host.getContentResolver(), Settings.Secure.ANDROID_ID);
        ParseQuery<Translation> saved = ParseQuery.getQuery(Translation.class).whereEqualTo("userId", device);
        // The save is asynchronous; exactly one Translation must be stored under this device's
        // ANDROID_ID, English to Urdu.
        waitFor(() -> saved.count() == 1);
        Translation translation = saved.getFirst();
        assertEquals("hello friend", translation.getFrom());
        assertEquals("English", translation.getString("langFrom"));
        assertEquals("Urdu", translation.getString("langTo"));

        // "hel" matches the saved "hello friend" and "zzz" matches nothing.
        waitFor(() -> historySize(panel, "hel") == 1);
        assertEquals(0, historySize(panel, "zzz"));

        panel.findViewById(R.id.btn_fav).performClick();
        // Favouriting stores the Translation's object id in "fav_ids" of the "PREF_TRANS"
        // preferences.
        assertTrue(host.getSharedPreferences("PREF_TRANS", 0).getString("fav_ids", "").contains(translation.getObjectId()));
        panel.findViewById(R.id.btn_copy).performClick();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        assertEquals(meaning.getText().toString(), ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        panel.findViewById(R.id.btn_vol2).performClick();
        // The result's speaker reads the trimmed result, while btn_vol1 below reads the input.
        assertEquals(meaning.getText().toString().trim(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        panel.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.card_view).getVisibility());
        ((EditText) panel.findViewById(R.id.data_edittext)).setText("hello friend");
        panel.findViewById(R.id.btn_vol1).performClick();
        assertEquals("hello friend", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Close clears the input, so the next translate is refused with a toast.
        panel.findViewById(R.id.btn_close).performClick();
        assertEquals("", ((EditText) panel.findViewById(R.id.data_edittext)).getText().toString());
        panel.findViewById(R.id.btn_translate_auto).performClick();
        assertEquals("Enter Something First, Matlab hadd hi ho gaee hai", ShadowToast.getTextOfLatestToast());

        // a new panel lists what this device saved
        controller.destroy();
        // A fresh panel with no text must load this device's saved translation into its history.
        View again = show("");
        waitFor(() -> ((RecyclerView) again.findViewById(R.id.history)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void savesNothingWhenSavingIsOff() throws Exception {
        // With "translation_save" off the translation still shows but nothing is stored.
        setConfig("translation_save", false);
        View panel = show("hello friend");
        panel.findViewById(R.id.btn_translate_auto).performClick();
        waitFor(() -> panel.findViewById(R.id.card_view2).getVisibility() == View.VISIBLE);
        // Gives any asynchronous save time to happen before the count of zero is checked.
        Thread.sleep(500);
        String device = Settings.Secure.getString(host.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(0, ParseQuery.getQuery(Translation.class).whereEqualTo("userId", device).count());
    }

    @Test
    public void failedTranslationClosesItsProgress() throws Exception {
        // With unknown keys the translation fails: the error toast must appear and the progress
        // dialog must be dismissed.
        setConfig(unknownKeys());
        View panel = show("hello friend");
        panel.findViewById(R.id.btn_translate_auto).performClick();
        waitFor(() -> "Error Occurred".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void minimisesRestoresDragsAndCloses() throws Exception {
        View panel = show("");
        // Minimising hides content and shows imageIcon; tapping the icon restores the content.
        panel.findViewById(R.id.imageButtonMin).performClick();
        assertEquals(View.GONE, panel.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.imageIcon).getVisibility());
        panel.findViewById(R.id.imageIcon).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.content).getVisibility());

        // the window moves only once the pointer is 5 px or more from where it went down
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) panel.getLayoutParams();
        touch(panel, MotionEvent.ACTION_DOWN, 100);
        // Down at 100, then 104 (4 px) and 106 (6 px) leave x at 0; the move to 120 gives 14,
        // which is 120 minus 106, so the offset is counted from where the drag began, not from the
        // down point.
        touch(panel, MotionEvent.ACTION_MOVE, 104);
        touch(panel, MotionEvent.ACTION_MOVE, 106);
        assertEquals(0, position.x);
        touch(panel, MotionEvent.ACTION_MOVE, 120);
        assertEquals(14, position.x);
        // A plain click on the panel shows its toast.
        panel.performClick();
        assertEquals("Float view is clicked!", ShadowToast.getTextOfLatestToast());

        // Close removes the panel from the window manager.
        panel.findViewById(R.id.imageButtonClose).performClick();
        assertTrue(panels().isEmpty());
    }

    @Test
    public void asksForTheOverlayPermissionFirst() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        controller = Robolectric.buildActivity(FloatViewActivity.class).setup();
        host = controller.get();
        // Without the permission the host starts the overlay-permission screen for a result and
        // adds no panel.
        Intent grant = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertTrue(panels().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // Result code 0 is RESULT_CANCELED, yet the panel appears, so the host checks the
        // permission itself rather than the result code.
        shadowOf(host).receiveResult(grant, 0, null);
        assertEquals(1, panels().size());
    }
}
