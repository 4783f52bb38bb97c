package com.zenmera.translation;

import android.provider.Settings;

import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Starts Parse against the backend named in the resources, registers the ParseObject subclasses
 * and owns the ConfigHelper that every screen reads its settings from.
 */
public class Application extends android.app.Application {

    private static ConfigHelper configHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        ParseObject.registerSubclass(ChatPM.class);
        ParseObject.registerSubclass(Translation.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        // This device's ids, which the chat screens query by even when registration is skipped
        ChatRegisterActivity.id(this);
        ChatRegisterActivity.id2();
        ChatRegisterActivity.uniqueID3 = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        configHelper = new ConfigHelper();
        configHelper.fetchConfigIfNeeded();
    }

    public static ConfigHelper getConfigHelper() {
        return configHelper;
    }
}
