/*
 * Lays out a dialog in code: a padded vertical column holding the message text above a row of
 * buttons. The optional no button is added before the yes button, so it sits to its left. Both
 * buttons hand the view and the dialog itself to their listener, which then decides whether to
 * dismiss; a button without a listener dismisses.
 */
package com.melvovio.app.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.StringUtils;

/**
 * The app's dialog: a title, a message and one or two buttons. A button without a listener
 * dismisses the dialog.
 */
public class BaseDialog extends Dialog {

    public interface DialogButtonListener {
        void onClick(View view, BaseDialog dialog);
    }

    public interface CancelListener {
        void onCancel(View view, BaseDialog dialog);
    }

    public BaseDialog(Context context, boolean cancelable, String title, String message, String yes, String no,
                      final DialogButtonListener onYes, final CancelListener onNo) {
        super(context);
        setCancelable(cancelable);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. density 2.0 gives 32 px on each side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        // When the title is empty by StringUtils.isEmpty, setTitle is not called.
        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
        }
        TextView text = new TextView(context);
        text.setText(message);
        content.addView(text);
        LinearLayout buttons = new LinearLayout(context);
        content.addView(buttons);
        // When StringUtils.isEmpty holds for the no label, only the yes button is added.
        if (!StringUtils.isEmpty(no)) {
            addButton(buttons, no, view -> {
                if (onNo != null) {
                    onNo.onCancel(view, this);
                } else {
                    dismiss();
                }
            });
        }
        // The yes button is added whatever its label.
        addButton(buttons, yes, view -> {
            if (onYes != null) {
                onYes.onClick(view, this);
            } else {
                dismiss();
            }
        });
        setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static void addButton(LinearLayout buttons, String label, View.OnClickListener listener) {
        Button button = new Button(buttons.getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }
}
