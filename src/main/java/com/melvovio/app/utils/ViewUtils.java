/*
 * Styles views with colours from the localization store and builds the drawables screens use. Both
 * styling methods check that a colour key is set before parsing it, so an unset key leaves the
 * default look. Sizes are converted with the system display metrics, so no context is needed.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melvovio.app.views.Cell;

/**
 * Applies the event's colours (from {@link LocalizationUtils}) to screens and builds drawables.
 */
public class ViewUtils {

    /**
     * Colours the activity's action bar with the event's "actionbarBackgroundColor", when it sets one.
     */
    public static void setup(Activity activity) {
        // getString is empty for a missing key; checking it first avoids getColor's black
        // fallback.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && !LocalizationUtils.strings.getString("actionbarBackgroundColor").isEmpty()) {
            ((AppCompatActivity) activity).getSupportActionBar().setBackgroundDrawable(
                    createColorDrawable(LocalizationUtils.strings.getColor("actionbarBackgroundColor")));
        }
    }

    /**
     * Tints the group's switches and check boxes with the event's "navigationColor", when it sets one.
     */
    public static void applyStyle(ViewGroup group) {
        if (LocalizationUtils.strings.getString("navigationColor").isEmpty()) {
            return;
        }
        // Parsed again for each nested group, since the recursion re-enters this method.
        int color = LocalizationUtils.strings.getColor("navigationColor");
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CompoundButton) {
                ((CompoundButton) child).setButtonTintList(ColorStateList.valueOf(color));
            } else if (child instanceof ViewGroup) {
                // Descends into nested containers, so buttons at any depth get the tint.
                applyStyle((ViewGroup) child);
            }
        }
    }

    public static void applyTheme(ViewGroup group) {
        applyStyle(group);
    }

    public static int dpToPx(int dp) {
        // Example: 16 dp at density 2.0 gives 32 px; 1 dp at density 1.5 rounds from 1.5 up to 2
        // px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Drawable tintDrawable(Context context, int drawableRes, int color) {
        // mutate() gives this drawable its own state, so the filter below does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        // SRC_IN keeps the image's alpha and replaces its colours, so the icon's shape shows in
        // the flat colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable createIconDrawable(Context context, int drawableRes, int color) {
        return tintDrawable(context, drawableRes, color);
    }

    public static Drawable createColorDrawable(int color) {
        return new ColorDrawable(color);
    }

    /**
     * White, light grey while pressed.
     */
    public static Drawable getBackgroundDrawable() {
        StateListDrawable background = new StateListDrawable();
        // The pressed state goes first because a StateListDrawable uses the first matching state
        // set; the empty set matches every state and must come last.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.LTGRAY));
        background.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        return background;
    }

    /**
     * Adds an action cell (icon, then label) that runs the listener when tapped to the anchor, the
     * screen's group of actions, and returns it.
     */
    public static Cell createActionCell(View anchor, String text, View.OnClickListener listener, Drawable icon) {
        // The anchor gives the context here; it must also be a ViewGroup, since the cell is added
        // to it through a cast that throws otherwise.
        Cell cell = new Cell(anchor.getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        cell.setCompoundDrawablePadding(dpToPx(12));
        cell.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        cell.setOnClickListener(listener);
        ((ViewGroup) anchor).addView(cell);
        return cell;
    }
}
