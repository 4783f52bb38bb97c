/*
 * Turns each chat message into a row of the chat_item layout, reusing recycled rows. A row counts
 * as the user's own when its userId equals the id given to the constructor; such rows are aligned
 * to the end and get the own_message colour.
 */
package com.zenmera.translation;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists chat messages: the author's name, the text and the image when there is one. The user's
 * own messages are set apart on the other side and in another colour.
 */
public class ChatPMAdapter extends ArrayAdapter<ChatPM> {
    private final String mUserId;

    public ChatPMAdapter(Context context, String userId, List<ChatPM> messages) {
        // The resource id 0 is never used, because getView inflates its own layout.
        super(context, 0, messages);
        this.mUserId = userId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_item, parent, false);
        }
        ChatPM message = getItem(position);
        // A message without a userId is never counted as the user's own.
        boolean isMe = message.getUserId() != null && message.getUserId().equals(mUserId);
        ((LinearLayout) convertView).setGravity(isMe ? Gravity.END : Gravity.START);
        // Gravity, background and image visibility are set on every call, since a recycled row
        // keeps the previous message's settings.
        convertView.setBackgroundColor(isMe ? ContextCompat.getColor(getContext(), R.color.own_message) : Color.TRANSPARENT);

        ((TextView) convertView.findViewById(R.id.tvName)).setText(message.getUserName());
        ((TextView) convertView.findViewById(R.id.tvBody)).setText(message.getBody());
        ImageView image = convertView.findViewById(R.id.ivImage);
        if (message.getImage() != null) {
            image.setVisibility(View.VISIBLE);
            // Picasso loads the picture from the file's URL into the row.
            Picasso.with(getContext()).load(message.getImage().getUrl()).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
        return convertView;
    }
}
