package com.zenmera.translation;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A chat message. Room messages have no userId_rec; private ones name their recipient there.
 */
@ParseClassName("ChatPM")
public class ChatPM extends ParseObject implements Comparable<ChatPM> {
    // This app's own numbers, above the ones the check_show_app and
    // check_show_latest_version filters cut off (app1 > 2, version1 > 4)
    static final int APP_ID = 3;
    static final int VERSION_CODE = 5;

    public String getUserId() {
        return getString("userId");
    }

    public void setUserId(String userId) {
        put("userId", userId);
    }

    public void setUserIdRec(String userIdRec) {
        put("userId_rec", userIdRec);
    }

    public ParseUser getUser() {
        return getParseUser("user");
    }

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public String getUserName() {
        return getUser().getUsername();
    }

    public String getBody() {
        return getString("body");
    }

    public void setBody(String body) {
        put("body", body);
    }

    public ParseFile getImage() {
        return getParseFile("image");
    }

    public void setImage(ParseFile image) {
        put("image", image);
    }

    public void setApp1() {
        put("app1", APP_ID);
    }

    public void setVersion1() {
        put("version1", VERSION_CODE);
    }

    /**
     * Newest first, so that sorting a batch with Collections.reverseOrder() lists it oldest first.
     */
    @Override
    public int compareTo(ChatPM other) {
        return other.getCreatedAt().compareTo(getCreatedAt());
    }

    /**
     * The same message fetched twice is one message.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ChatPM && getObjectId() != null
                && getObjectId().equals(((ChatPM) other).getObjectId());
    }

    @Override
    public int hashCode() {
        return getObjectId() == null ? super.hashCode() : getObjectId().hashCode();
    }
}
