/*
 * Maps a Parse "Translation" row: the source text and its result in from and to, their languages
 * in langFrom and langTo, and the author in userId.
 */
package com.zenmera.translation;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A saved translation of the floating panel, tagged with the device that made it.
 */
@ParseClassName("Translation")
public class Translation extends ParseObject {

    public String getFrom() {
        return getString("from");
    }

    public void setFrom(String from) {
        put("from", from);
    }

    public String getTo() {
        return getString("to");
    }

    public void setTo(String to) {
        put("to", to);
    }

    /**
     * Languages and userId only have setters; TranslationAdapter reads just from and to.
     */
    public void setLangFrom(String langFrom) {
        put("langFrom", langFrom);
    }

    public void setLangTo(String langTo) {
        put("langTo", langTo);
    }

    public void setUserId(String userId) {
        put("userId", userId);
    }
}
