package com.zenmera.translation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;

import com.parse.ParseConfig;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the backend of stubs/backend (started by the build),
 * each test on a fresh device with its own ANDROID_ID.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SERVER = "http://127.0.0.1:1337/parse";
    private final Set<String> changedConfig = new HashSet<>();

    @Before
    public void startDevice() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().substring(0, 16));
        ChatRegisterActivity.banned = false;
        restartApp();
    }

    @After
    public void stopDevice() throws Exception {
        if (!changedConfig.isEmpty()) {
            JSONObject given = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/config.json")), StandardCharsets.UTF_8));
            JSONObject params = new JSONObject();
            for (String key : changedConfig) {
                params.put(key, given.has(key) ? given.get(key) : new JSONObject().put("__op", "Delete"));
            }
            putConfig(params);
        }
        ParseReset.reset();
    }

    /** Starts the app again, as on a new launch, so that it reads the backend's config now. */
    void restartApp() throws Exception {
        ParseConfig.get();
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** Sets remote config params (key, value, ...) with the master key, restored after the test; then restarts the app. */
    void setConfig(Object... keysAndValues) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            changedConfig.add((String) keysAndValues[i]);
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        putConfig(params);
        restartApp();
    }

    /** Config params that hand out only API keys that the translation API refuses. */
    static Object[] unknownKeys() {
        Object[] keys = new Object[20];
        for (int i = 0; i < 10; i++) {
            keys[2 * i] = "translation_key" + i;
            keys[2 * i + 1] = "unknown";
        }
        return keys;
    }

    private static void putConfig(JSONObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/config").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("X-Parse-Application-Id", "zenmera");
        c.setRequestProperty("X-Parse-Master-Key", "zenmeraMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("params", params).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            fail("config PUT: " + c.getResponseCode());
        }
    }

    /** A new user with a fresh name, signed up on this device and now the current user. */
    static ParseUser signUp(String prefix) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(prefix + "_" + UUID.randomUUID().toString().substring(0, 8));
        user.setPassword("secret");
        user.put("device", ChatRegisterActivity.uniqueID);
        user.put("device2", ChatRegisterActivity.uniqueID2);
        user.put("device3", ChatRegisterActivity.uniqueID3);
        user.signUp();
        return user;
    }

    /** A small PNG picture, as a user's gallery would hand it over. */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Runs the main looper for this long, as time passes on the device. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main looper until the condition holds, while Parse and HTTP work in the background. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pass(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}
