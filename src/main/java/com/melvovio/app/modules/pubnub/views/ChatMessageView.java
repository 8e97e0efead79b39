package com.melvovio.app.modules.pubnub.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.LocalizationUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.mkeventsmysg.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One cell of the chat list (the root of every cell_chat_* layout): fills the parts its layout has
 * (text, time, picture, sender) and leaves out those it has not.
 */
public class ChatMessageView extends RelativeLayout {

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        // Each setter looks up its own part, so a layout without that part is skipped without
        // error.
        TextView view = findViewById(R.id.text);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * The message's time of day; the timestamp is in epoch milliseconds.
     */
    public void setTime(String timestamp) {
        TextView view = findViewById(R.id.timestamp);
        if (view != null) {
            try {
                // The time of day follows the device's 12 or 24 hour setting. A timestamp that is
                // not a number is shown as given.
                view.setText(DateFormat.getTimeFormat(getContext()).format(new Date(Long.parseLong(timestamp))));
            } catch (NumberFormatException e) {
                view.setText(timestamp);
            }
        }
    }

    /**
     * Loads the picture; a scaled one fills the cell's width at its own proportions, the others are
     * cropped to the cell's frame.
     */
    public void setImage(String url, boolean allowScale) {
        ImageView view = findViewById(R.id.image);
        if (view != null) {
            // Both settings are applied on every call, so no earlier setting of the cell is left
            // over. With adjustViewBounds the height follows the picture's ratio.
            view.setAdjustViewBounds(allowScale);
            view.setScaleType(allowScale ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            ImageLoader.load(view, url, 0, 0, android.R.color.transparent);
        }
    }

    public void setSender(String sender) {
        TextView view = findViewById(R.id.sender);
        if (view != null) {
            view.setText(sender);
        }
    }

    /**
     * A message that links to a screen of the app: the body, underlined; a tap opens the launcher
     * named in the payload's "path" ("path:launcherId:42/..."). The user's own link is in the
     * colour of their own messages.
     */
    public void setLinkMessage(final Activity activity, final String body, String payload, boolean self) {
        // Unlike the other setters, this needs both the text and the timestamp part in the layout.
        TextView view = findViewById(R.id.text);
        view.setText(body);
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (self) {
            view.setTextColor(LocalizationUtils.strings.getColor("navigationColor"));
            ((TextView) findViewById(R.id.timestamp)).setTextColor(LocalizationUtils.strings.getColor("navigationColor"));
        }
        final String launcherId = launcherId(payload);
        // With no launcher the listener is cleared, so a tap does nothing and an earlier listener
        // is removed.
        setOnClickListener(launcherId.isEmpty() ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.open(activity, new Intent().putExtra("launcherid", launcherId), Navigator.TYPE_LAUNCHER, body);
            }
        });
    }

    private static String launcherId(String payload) {
        try {
            // optString gives "" when "path" is missing. A payload that is not JSON also ends in
            // "".
            String path = StringUtils.isEmpty(payload) ? "" : new JSONObject(payload).optString("path");
            String id = path.replace("path:launcherId:", "");
            // For example "path:launcherId:42/home" gives "42". A path without the prefix, or
            // without a "/" after it, gives "".
            return id.equals(path) || !id.contains("/") ? "" : id.substring(0, id.indexOf('/'));
        } catch (JSONException e) {
            return "";
        }
    }
}
