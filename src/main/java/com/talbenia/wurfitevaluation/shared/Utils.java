package com.talbenia.wurfitevaluation.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageButton;

import com.talbenia.wurfitevaluation.client.R;

public class Utils {

    /**
     * A button showing the badge image; a tap shows the text in a dialog.
     */
    public static ImageButton createTalbeniaBadge(final Context context, final String text) {
        ImageButton badge = new ImageButton(context);
        badge.setImageResource(R.drawable.talbenia_badge);
        // The dialog is built on the given context, so it must be able to show a window, such as
        // an activity.
        badge.setOnClickListener(v -> new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show());
        return badge;
    }
}
