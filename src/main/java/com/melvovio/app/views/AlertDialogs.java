/*
 * Builds and shows the app's dialogs. The show and showAlert overloads all end in the
 * eight-argument show. That show passes the message through LocalizationUtils.strings.getText,
 * builds a BaseDialog, shows it and returns it so the caller keeps a handle to dismiss it.
 * showLauncherDialog uses a platform list dialog instead, and createBackground only builds a
 * drawable.
 */
package com.melvovio.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.melvovio.app.utils.LauncherItem;
import com.melvovio.app.utils.LocalizationUtils;

import java.util.List;

/**
 * Shows the app's dialogs. A message that is a localization key is shown as its text.
 */
public class AlertDialogs {

    /**
     * Receives the id and title of the launcher whose row was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int id, String title);
    }

    public static BaseDialog show(Context context, boolean cancelable, String title, String message) {
        // One button, labelled with the localized OK text; with a null listener BaseDialog makes
        // it just dismiss.
        return show(context, cancelable, title, message, LocalizationUtils.strings.getText("general_alert_button_ok"), null);
    }

    public static BaseDialog show(Context context, boolean cancelable, String title, String message, String button,
                                  BaseDialog.DialogButtonListener listener) {
        // A null second label leaves BaseDialog with the yes button only.
        return show(context, cancelable, title, message, button, null, listener, null);
    }

    public static BaseDialog showAlert(Context context, boolean cancelable, String title, String message, String button,
                                       BaseDialog.DialogButtonListener listener) {
        return show(context, cancelable, title, message, button, listener);
    }

    public static BaseDialog show(Context context, boolean cancelable, String title, String message, String yes, String no,
                                  BaseDialog.DialogButtonListener onYes, BaseDialog.CancelListener onNo) {
        // Only the message is looked up here; the title and button labels are shown as passed, so
        // callers localize them.
        BaseDialog dialog = new BaseDialog(context, cancelable, title, LocalizationUtils.strings.getText(message), yes, no, onYes, onNo);
        dialog.show();
        return dialog;
    }

    /**
     * A list of the launchers by title; a tap hands the chosen launcher's id and title on.
     */
    public static void showLauncherDialog(Context context, final List<LauncherItem> items, final OnItemClickListener listener) {
        // Titles keep the list's order, so the index the dialog reports maps back to the same
        // LauncherItem.
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
        }
        new AlertDialog.Builder(context)
                .setItems(titles, (dialog, which) -> listener.onItemClick(items.get(which).getId(), items.get(which).getTitle()))
                .show();
    }

    /**
     * A rounded background in the colour, with an optional border.
     */
    public static Drawable createBackground(int shape, int color, int cornerRadius, int strokeWidth, int strokeColor) {
        // Corner radius and stroke width are in pixels; the radius only rounds a rectangle shape.
        GradientDrawable background = new GradientDrawable();
        background.setShape(shape);
        background.setColor(color);
        background.setCornerRadius(cornerRadius);
        background.setStroke(strokeWidth, strokeColor);
        return background;
    }
}
