package com.zenmera.translation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParseUser;

/**
 * Entry router. With no user, or a username longer than 20 characters, it opens registration. Any
 * other logged-in user goes straight to chat. The router then leaves the stack.
 */
public class DispatchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ParseUser.getCurrentUser()!=null)
        {
            Log.e("username","username"+ ParseUser.getCurrentUser().getObjectId());
        }
        if (ParseUser.getCurrentUser() != null) {
            if (ParseUser.getCurrentUser().getUsername().length() > 20) {
                startActivity(new Intent(this, ChatRegisterActivity.class));
            } else {
                startActivity(new Intent(this, ChatActivity.class));
            }
        }
        else
        {
            startActivity(new Intent(this, ChatRegisterActivity.class));
        }
        finish();
    }
}
