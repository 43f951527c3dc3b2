/*
 * Same dialog flow as PayPassDialog, except that getPayView returns pay_View as a
 * PayPassKeyboardView. One constructor shows a bottom-anchored, full-width, 0.4-dimmed dialog that
 * can't be cancelled by an outside touch. The other only inflates view_paypass_dialog and waits
 * for show() or showCancelable() to create the AlertDialog. After that, setLayoutWithDim or
 * setLayoutWithMode sets the window size and dim and puts the content in the window. Setters
 * return this for chaining and share the dialog and window fields, which dismiss() clears.
 */
package com.gardazo.xpos.securitykeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.example.a94585.myapplication.R;

/**
 * 具有键盘的对话窗
 *
 */
public class PayPassDialogCompat {
    private Context context;
    private AlertDialog dialog;
    private int theme;
    private View contentView;
    private Window window;

    /**
     * Everything is done here: the dialog is shown before its window is fetched, and then given
     * layout, content, animation and bottom gravity.
     */
    public PayPassDialogCompat(Context context) {
        this.context=context;
        theme= R.style.dialog_pay_theme;
        contentView= LayoutInflater.from(this.context).inflate(R.layout.view_paypass_dialog,null);
        dialog=new AlertDialog.Builder(this.context,theme).create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setDimAmount(0.4f);
        window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(false);
        window.setWindowAnimations(R.style.dialogOpenAnimation);
        window.setGravity(Gravity.BOTTOM);
    }

    public PayPassKeyboardView getPayView() {
        // contentView is inflated by both constructors, so this works before show(); a pay_View of
        // another type throws ClassCastException.
        PayPassKeyboardView payPassPayView = (PayPassKeyboardView) contentView.findViewById(R.id.pay_View);
        return payPassPayView;
    }
    /**
     * 使用自定义样式创建，需再调用show方法显示
     * @param context
     * @param theme 添加样式id
     */
    public PayPassDialogCompat(Context context, int theme) {

        // No dialog is created here, so dialog and window stay null until show() or
        // showCancelable().
        this.context=context;
        this.theme=theme;
        contentView= LayoutInflater.from(this.context).inflate(R.layout.view_paypass_dialog,null);

    }
    /**
     * 显示密码键盘
     */
    public PayPassDialogCompat show(){
        // Creates a new AlertDialog with the stored theme each time, replacing the dialog field;
        // the content is attached later by a setLayout method.
        dialog=new AlertDialog.Builder(context,theme).create();
        dialog.setCancelable(true);
        dialog.show();
        return this;

    }
    /**
     * 显示密码键盘
     */
    public PayPassDialogCompat showCancelable(boolean isBack){
        dialog=new AlertDialog.Builder(context,theme).create();
        dialog.setCancelable(isBack);
        dialog.show();
        return this;

    }
    /**
     * 加载布局
     */
    public PayPassDialogCompat setLayoutWithDim(int width, int height, float dim ){

        // dialog must already exist from show() or showCancelable(); this call also sets window
        // for setAnimationAndGravity.
        dialog.getWindow().setDimAmount(dim);
        window = dialog.getWindow();
        window.setLayout(width,height);
        window.setContentView(contentView);

        return this;
    }
    /**
     * 我们需要对宽高以及dim赋值
     * @param mode 2为WRAP模式，其他值使用传入的高度
     */
    public PayPassDialogCompat setLayoutWithMode(int width, int height,int mode, float dim ){

        // With mode 2 the height argument is unused, so width 500 and height 300 give 500 by
        // WRAP_CONTENT; any other mode, such as 0, gives 500 by 300.
        if(mode==2){
            dialog.getWindow().setDimAmount(dim);
            window = dialog.getWindow();
            window.setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setContentView(contentView);

            return this;
        }else{

            dialog.getWindow().setDimAmount(dim);
            window = dialog.getWindow();
            window.setLayout(width,height);
            window.setContentView(contentView);

            return this;

        }

    }

    /**
     * 设置点击外部是否消失
     */
    public PayPassDialogCompat setCancelOnTouchOutside(boolean isOut){
        if(isOut){
            dialog.setCanceledOnTouchOutside(true);
        }else{
            dialog.setCanceledOnTouchOutside(false);
        }

        return this;
    }

    /**
     * 添加动画效果
     */
    public PayPassDialogCompat setAnimationAndGravity(int animationID, int gravityID){

        // Depends on window, which is set by the one-argument constructor or by setLayoutWithDim
        // or setLayoutWithMode.
        window.setWindowAnimations(animationID);
        window.setGravity(gravityID);

        return this;
    }



    public void dismiss() {

        // Does nothing unless the dialog is showing; otherwise it dismisses it and nulls both
        // fields, so later setters need show() again.
        if (dialog != null && dialog.isShowing() ) {

            dialog.dismiss();
            dialog = null;
            window = null;
        }
    }
}
