/*
 * Hosts the pay dialog layout inside an AlertDialog and exposes its keypad through getPayView. The
 * one-argument constructor builds and shows the dialog right away, with 40% dim, full width,
 * height fitted to content, bottom placement and no cancel on an outside touch. The two-argument
 * constructor only inflates the layout. Its caller must then call showDialog or
 * showDialogCancelable, then setSize or setSizeWithCustom to place the content, and then
 * setWindowAnimationAndGravity, because the window field is only set by those sizing methods.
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

public class PayPassDialog {
    private Context     mContext;
    private AlertDialog dialog;
    private View dialogView;
    private Window window;
    private int theme;

    public PayPassDialog(Context context, int theme) {
        this.mContext = context;
        this.theme = theme;
        // No dialog is created here; showing and sizing are left to the later calls.
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.view_paypass_dialog, null);
    }

    public PayPassDialog(Context context) {
        this.mContext = context;
        theme = R.style.dialog_pay_theme;
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.view_paypass_dialog, null);
        dialog = new AlertDialog.Builder(mContext, theme).create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setDimAmount(0.4f);
        window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The content goes into the window after show, replacing the AlertDialog's default layout.
        window.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        window.setWindowAnimations(R.style.dialogOpenAnimation);
        window.setGravity(Gravity.BOTTOM);
    }

    public PayPassDialog showDialog() {
        // Builds a fresh AlertDialog each time and replaces the stored one, so later setters use
        // only the newest dialog.
        dialog = new AlertDialog.Builder(mContext, theme).create();
        dialog.setCancelable(true);
        dialog.show();
        return this;
    }

    public PayPassDialog showDialogCancelable(boolean cancelable) {
        dialog = new AlertDialog.Builder(mContext, theme).create();
        dialog.setCancelable(cancelable);
        dialog.show();
        return this;
    }

    public PayPassDialog setSize(int widthPixels, int heightPixels, float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        window = dialog.getWindow();
        window.setLayout(widthPixels, heightPixels);
        window.setContentView(dialogView);
        return this;
    }

    public PayPassDialog setSizeWithCustom(int widthPixels, int heightPixels, int flag, float dimAmount) {
        // With flag 2, heightPixels is unused and the height fits the content; any other flag
        // applies both values.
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

    public PayPassDialog setCanceledOnTouchOutside(boolean flag) {
        if (flag) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.setCanceledOnTouchOutside(false);
        }
        return this;
    }

    public PayPassDialog setWindowAnimationAndGravity(int styleAnimation, int gravity) {
        window.setWindowAnimations(styleAnimation);
        window.setGravity(gravity);
        return this;
    }

    public void dismiss() {
        // Dismisses only a showing dialog, then clears both fields, so another show call is needed
        // before any setter.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
            window = null;
        }
    }

    public PinKeyboardView getPayView() {
        // The cast requires the layout's pay_View element to be a PinKeyboardView.
        return (PinKeyboardView) dialogView.findViewById(R.id.pay_View);
    }
}
