/*
 * Wraps an AlertDialog that shows the inflated pay dialog layout, whose keypad getPayView returns.
 * The one-argument constructor creates, shows and styles the dialog at once: 40% dim, full width,
 * height fitted to content, placed at the bottom, and not closed by an outside touch. With the
 * two-argument constructor, the caller must show the dialog first, then call setSize or
 * setSizeWithCustom to put the layout into the window, and only then call
 * setWindowAnimationAndGravity, which needs the window those methods assign.
 */
package com.gardazo.xpos.securitykeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.example.a94585.myapplication.R;

public class PayDialog {
    private Context     mContext;
    private AlertDialog dialog;
    private View dialogView;
    private Window window;
    private int theme;

    public PayDialog(Context context, int theme) {
        this.mContext = context;
        this.theme = theme;
        // Only inflates the layout; no dialog exists until showDialog or showDialogCancelable
        // runs.
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.view_paypass_dialog, null);
    }

    public PayDialog(Context context) {
        this.mContext = context;
        theme = R.style.dialog_pay_theme;
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.view_paypass_dialog, null);
        dialog = new AlertDialog.Builder(mContext, theme).create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setDimAmount(0.4f);
        window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The content is set on the window after show, replacing the AlertDialog's own layout.
        window.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        window.setWindowAnimations(R.style.dialogOpenAnimation);
        window.setGravity(Gravity.BOTTOM);
    }

    public PayDialog showDialog() {
        // Each call creates a new AlertDialog and overwrites the field, so later setters act on
        // the newest one.
        dialog = new AlertDialog.Builder(mContext, theme).create();
        dialog.setCancelable(true);
        dialog.show();
        return this;
    }

    public PayDialog showDialogCancelable(boolean cancelable) {
        dialog = new AlertDialog.Builder(mContext, theme).create();
        dialog.setCancelable(cancelable);
        dialog.show();
        return this;
    }

    public PayDialog setSize(int widthPixels, int heightPixels, float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        window = dialog.getWindow();
        window.setLayout(widthPixels, heightPixels);
        window.setContentView(dialogView);
        return this;
    }

    public PayDialog setSizeWithCustom(int widthPixels, int heightPixels, int flag, float dimAmount) {
        // Flag 2 ignores heightPixels and fits the height to the content; any other flag uses both
        // given sizes.
        if (flag == 2) {
            dialog.getWindow().setDimAmount(dimAmount);
            window = dialog.getWindow();
            window.setLayout(widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setContentView(dialogView);
        } else {
            dialog.getWindow().setDimAmount(dimAmount);
            window = dialog.getWindow();
            window.setLayout(widthPixels, heightPixels);
            window.setContentView(dialogView);
        }
        return this;
    }

    public PayDialog setCanceledOnTouchOutside(boolean flag) {
        if (flag) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.setCanceledOnTouchOutside(false);
        }
        return this;
    }

    public PayDialog setWindowAnimationAndGravity(int styleAnimation, int gravity) {
        window.setWindowAnimations(styleAnimation);
        window.setGravity(gravity);
        return this;
    }

    public void dismiss() {
        // Does nothing unless a dialog is showing. Afterwards both fields are null, so the setters
        // need a new showDialog call first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            window = null;
        }
    }

    public CustomPinKeyboardView getPayView() {
        // The cast succeeds only if the layout's pay_View element is a CustomPinKeyboardView.
        return (CustomPinKeyboardView) dialogView.findViewById(R.id.pay_View);
    }
}
