// Stand-in for material-dialogs 0.9.x (com.afollestad.materialdialogs): it needs the old support library, which is not served here.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

/** Builds and shows a plain AlertDialog with the title, content, items and coloured buttons given. */
public class MaterialDialog {
    /**
     * Unlike the library's MaterialDialog, which is itself a Dialog, this stub is a plain object
     * around an AlertDialog, so dismiss() is the only way to reach its window.
     */
    private AlertDialog dialog;

    public void dismiss() {
        dialog.dismiss();
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public static class DialogException extends WindowManager.BadTokenException {
        public DialogException(String message) {
            super(message);
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText;
        private int positiveColorRes, negativeColorRes;
        private SingleButtonCallback onPositive, onNegative;
        private CharSequence[] items;
        private ListCallback itemsCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            itemsCallback = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColorRes = colorRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        /** Throws DialogException when the window cannot be shown (e.g. the activity is gone). */
        public MaterialDialog show() {
            MaterialDialog md = new MaterialDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content);
            if (items != null) {
                builder.setItems(items, (d, which) -> {
                    if (itemsCallback == null) return;
                    ListView list = md.dialog.getListView();
                    // Unlike the library, which passes the row that was clicked, this looks the
                    // row up among the visible children: item 7 with item 5 first visible is child
                    // 2, and a row outside the visible range gives null.
                    itemsCallback.onSelection(md, list.getChildAt(which - list.getFirstVisiblePosition()), which, items[which]);
                });
            }
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, (d, which) -> {
                    if (onPositive != null) onPositive.onClick(md, DialogAction.POSITIVE);
                });
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, (d, which) -> {
                    if (onNegative != null) onNegative.onClick(md, DialogAction.NEGATIVE);
                });
            }
            md.dialog = builder.create();
            try {
                md.dialog.show();
            } catch (WindowManager.BadTokenException e) {
                throw new DialogException(e.getMessage());
            }
            if (positiveColorRes != 0) md.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, positiveColorRes));
            if (negativeColorRes != 0) md.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, negativeColorRes));
            return md;
        }
    }
}
