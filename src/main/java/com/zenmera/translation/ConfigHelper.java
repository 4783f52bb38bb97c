/*
 * Holds the remote Parse configuration and exposes each setting as a typed getter with a fallback
 * value. fetchConfigIfNeeded must run before any getter, because every getter reads the config
 * field directly and a null field throws NullPointerException. It first installs the locally
 * cached config so getters work at once. It then starts a background fetch whose callback swaps in
 * the new config and records the fetch time. Getters never start a fetch themselves, so values
 * change only after a later successful callback.
 */
package com.zenmera.translation;

import android.util.Log;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

/**
 * Reached through Application.getConfigHelper() in the translation screen, which reads keys, URLs
 * and ad settings from it.
 */
public class ConfigHelper {
    /**
     * Shared between fetchConfigIfNeeded and its callback, and always replaced as a whole, so a
     * getter sees either the cached copy or the newest fetched one.
     */
    private ParseConfig config;
    /**
     * Wall-clock milliseconds of the last successful fetch. It is zero at start and reset to zero
     * after a failed fetch, so the next call always refreshes.
     */
    private long configLastFetchedTime;
    int random_number=0;

    /**
     * Retrieve a config object and store it so that it is accessible to the
     * ConfigHelper.
     */
    public void fetchConfigIfNeeded() {

        // If there is no saved copy of Config or the last fetch is too old,
        // use the locally cached copy and fetch an updated version in the background

        if (config == null || System.currentTimeMillis() - configLastFetchedTime > 600L) {
            // Elapsed time is in milliseconds, so the threshold is 600 ms. Fetched at 1000 and
            // called at 1500 gives 500, so no refresh happens; called at 1700 gives 700, so it
            // refreshes. The cached copy is set synchronously so getters have a value before the
            // network answers.
            config = ParseConfig.getCurrentConfig();
            // The callback runs after this method has returned; until then getters keep reading
            // the cached copy set just above.
            ParseConfig.getInBackground(new ConfigCallback() {

                @Override
                public void done(ParseConfig newConfig, ParseException e) {
                    // Only a fetch without error replaces config and restarts the age timer.
                    if (e == null) {
                        Log.e("config","received");
                        config = newConfig;
                        configLastFetchedTime = System.currentTimeMillis();
                    } else {
                        // With the time at zero, the elapsed time on the next call exceeds the
                        // threshold, so that call retries while config keeps the cached copy.
                        configLastFetchedTime = 0;
                    }
                }
            });
        }
    }
    /**
     * Each getter returns the server value for its key, or the second argument when the config
     * lacks that key. These literals are therefore the app's behaviour when the server has no
     * entry.
     */
    public String getNoteChatPM() {
        return config.getString("note_chat_pm4", " ");
    }
    public String getNoteChat() {
        return config.getString("note_chat4", " ");
    }
    public String getBanned_Ids() {
        return config.getString("banned_ids", "");
    }
    public String getBanned_Ids2() {
        return config.getString("banned_ids2", "");
    }
    public String getBanned_Ids3() {
        return config.getString("banned_ids3", "");
    }
    /**
     * The three check_banned_id flags all fall back to true when their keys are missing.
     */
    public boolean getCheckBanned_Ids1() {
        return config.getBoolean("check_banned_id1", true);
    }
    public boolean getCheckBanned_Ids2() {
        return config.getBoolean("check_banned_id2",true);
    }
    public boolean getCheckBanned_Ids3() {
        return config.getBoolean("check_banned_id3",true);
    }
    public boolean getCheckIgnoreMessage() {
        return config.getBoolean("ignore_message",true);
    }
    /**
     * Returns a boxed Double, which is 0.7 when the safe key is absent.
     */
    public Double getSafe() {
        return config.getDouble("safe", 0.7);
    }
    public int getImageShow() {
        return config.getInt("image_show",3);
    }
    public String getDynamic() {
        return config.getString("dynamic", "");
    }
    public String getIsMe() {
        return config.getString("is_me", "1");
    }
    public String getTable() {
        return config.getString("table", "ChatMessage");
    }
    public String getId() {
        return config.getString("id", "YOUR_CLIENT_ID");
    }
    public String getSecret() {
        return config.getString("secret", "YOUR_CLIENT_SECRET");
    }
    /**
     * The key is the prefix plus the decimal index, so i = 3 reads image_id3. The other indexed
     * getters below follow the same pattern.
     */
    public String getImageId(int i) {
        return config.getString("image_id"+i, "YOUR_IMAGE_ID");
    }
    public String getImageSecret(int i) {
        return config.getString("image_secret"+i,"YOUR_IMAGE_SECRET");
    }
    /**
     * The translation screen passes 0 to 9, reading translation_key0 through translation_key9.
     */
    public String getTranslationKey(int i) {
        return config.getString("translation_key"+i, "YOUR_TRANSLATION_KEY");
    }
    public String getTranslationUrl() {
        return config.getString("translation_url", "https://translate.yandex.net/api/v1.5/tr/translate");
    }
    /**
     * Both chat limits fall back to 60 when unset.
     */
    public int getChatLimit() {
        return config.getInt("chat_limit",60);
    }
    public int getChatPMLimit() {
        return config.getInt("chat_pm_limit",60);
    }
    public boolean getTranslationSave() {
        return config.getBoolean("translation_save",true);
    }
    public boolean getCheckMessage() {
        return config.getBoolean("check_message",false);
    }
    public boolean getCheckDuplicate() {
        return config.getBoolean("check_duplicate",true);
    }
    public boolean getCheckShowLatestVersion() {
        return config.getBoolean("check_show_latest_version",false);
    }
    public boolean getCheckShowApp() {
        return config.getBoolean("check_show_app",false);
    }
    public boolean getCheckProfileImage() {
        return config.getBoolean("check_profile_image",false);
    }
    public boolean getCheckMessageImage() {
        return config.getBoolean("check_message_image",false);
    }
    public boolean getCheckDefault() {
        return config.getBoolean("default",false);
    }
    public boolean getPrivateMessage() {
        return config.getBoolean("private_message",true);
    }
    public boolean getCheckLoginMod() {
        return config.getBoolean("check_login_mod",true);
    }
    public boolean getCheckSameModUnblock() {
        return config.getBoolean("same_mod_unblock",true);
    }
    public boolean getCheckSaveProfileImage() {
        return config.getBoolean("check_profile_save_image",false);
    }
    public boolean getAllowImage() {
        return config.getBoolean("allow_image",true);
    }
    public boolean getAllowImageUser() {
        return config.getBoolean("allow_image_user",true);
    }
    public boolean getAllowImagePM() {
        return config.getBoolean("allow_image_pm",true);
    }
    public boolean getAllowImageUserPM() {
        return config.getBoolean("allow_image_user_pm",true);
    }
    public boolean getCheckDevice1() {
        return config.getBoolean("check_device1",false);
    }
    public boolean getCheckDevice2() {
        return config.getBoolean("check_device2",false);
    }
    public boolean getCheckDevice3() {
        return config.getBoolean("check_device3",true);
    }
    public boolean getCheckRegisterDevice1() {
        return config.getBoolean("check_register_device1",true);
    }
    public boolean getCheckRegisterDevice2() {
        return config.getBoolean("check_register_device2",false);
    }
    public boolean getCheckRegisterDevice3() {
        return config.getBoolean("check_register_device3",false);
    }
    public boolean getAutoLogin() {
        return config.getBoolean("auto_login",true);
    }
    public boolean getCheckPreviousBanned() {
        return config.getBoolean("check_previous_banned",true);
    }
    public boolean getShowUnity() {
        return config.getBoolean("show_unity", false);
    }
    public boolean getShowUnity2() {
        return config.getBoolean("show_unity2", true);
    }
    public boolean getShowUnity3() {
        return config.getBoolean("show_unity3", true);
    }
    public boolean getCheckBanned() {
        return config.getBoolean("check_banned",true);
    }
    public boolean getCheckPreviousBannedRegister() {
        return config.getBoolean("check_previous_banned_register",false);
    }
    public String getPMType() {
        return config.getString("pm_type","1");
    }
    public String getAdminId() {
        return config.getString("admin_id","E7TO2le267");
    }
    public String getAdminName() {
        return config.getString("admin","admin");
    }
    public String getBannedString1() {
        return config.getString("banned_string1"," ");
    }
    public String getBannedString2() {
        return config.getString("banned_string2","  ");
    }
    public String getBannedString3() {
        return config.getString("banned_string3"," .");
    }
    public String getBannedString4() {
        return config.getString("banned_string4","..");
    }
    public String getAbuseString1() {
        return config.getString("abuse_string1", "chod");
    }
    public String getAbuseString2() {
        // Keys for strings 2, 3 and 4 are spelled abbuse_string, unlike 1 and 5 to 12, so server
        // entries must match each exact spelling.
        return config.getString("abbuse_string2", "haraamzad");
    }
    public String getAbuseString3() {
        return config.getString("abbuse_string3", "kuttay");
    }
    public String getAbuseString4() {
        return config.getString("abbuse_string4", "Lun");
    }
    public String getAbuseString5() {
        return config.getString("abuse_string5", "phudi");
    }
    public String getAbuseString6() {
        return config.getString("abuse_string6", "pussy");
    }
    public String getAbuseString7() {
        return config.getString("abuse_string7", "fuck");
    }
    public String getAbuseString8() {
        return config.getString("abuse_string8", "dick");
    }
    public String getAbuseString9() {return config.getString("abuse_string9","gaand");}
    public String getAbuseString10() {
        return config.getString("abuse_string10","penis");
    }
    public String getAbuseString11() { return config.getString("abuse_string11","kanjar");}
    public String getAbuseString12() { return config.getString("abuse_string12","suck");}
    public String getAdPackage(int i) {return config.getString("ad_package"+i,"");}
    /**
     * The translation screen shows its ad image only when this returns a non-empty string.
     */
    public String getAdImage(int i) { return config.getString("ad_image"+i,"");}
    /**
     * Returns a boxed Boolean that is false by default, so an index with no ad_show key keeps that
     * ad off.
     */
    public Boolean getAdShow(int i) {return config.getBoolean("ad_show"+i,false);}
}
