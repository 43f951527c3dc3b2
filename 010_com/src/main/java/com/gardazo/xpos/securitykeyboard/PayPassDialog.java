/*
 * Wraps an AlertDialog that holds the inflated view_paypass_dialog layout and gives access to its
 * pay_View. The one-argument constructor creates, shows and sets up the dialog at once: dim 0.4,
 * full width, wrapped height, bottom gravity, the opening animation, and no cancel on outside
 * touch. The two-argument constructor only inflates the layout. The caller must then call show()
 * or showCancelable(), then setLayoutWithDim or setLayoutWithMode to attach the content, and may
 * chain the other setters, which each return this.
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
public class PayPassDialog {
    private Context context;
    private AlertDialog dialog;
    private int theme;
    private View contentView;
    private Window window;
    /**
     * Builds and shows the dialog straight away. The window is fetched after show(), then sized to
     * full width and wrapped height, given the layout and placed at the bottom.
     */
    public PayPassDialog(Context context) {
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

    public PayPassPayView getPayView() {
        // Looks up pay_View in the inflated layout, which exists after either constructor; the
        // cast throws ClassCastException if that view has another type.
        PayPassPayView payPassPayView = (PayPassPayView) contentView.findViewById(R.id.pay_View);
       return payPassPayView;
    }
    /**
     * 使用自定义样式创建，需再调用show方法显示
     * @param context
     * @param theme 添加样式id
     */
    public PayPassDialog(Context context, int theme) {

        // Leaves dialog and window null, so show() or showCancelable() must come before any setter
        // that uses them.
        this.context=context;
        this.theme=theme;
        contentView= LayoutInflater.from(this.context).inflate(R.layout.view_paypass_dialog,null);

    }
    /**
     * 显示密码键盘
     */
    public PayPassDialog show(){
        dialog=new AlertDialog.Builder(context,theme).create();
        dialog.setCancelable(true);
        dialog.show();
        return this;

    }
    /**
     * 显示密码键盘
     */
    public PayPassDialog showCancelable(boolean isBack){
        dialog=new AlertDialog.Builder(context,theme).create();
        dialog.setCancelable(isBack);
        dialog.show();
        return this;

    }
    /**
     * 加载布局
     */
    public PayPassDialog setLayoutWithDim(int width,int height,float dim ){

        // Needs show() or showCancelable() first, since dialog is null until then; it also sets
        // window, which setAnimationAndGravity relies on.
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
    public PayPassDialog setLayoutWithMode(int width, int height, int mode, float dim ){
        // Mode 2 ignores height: width 600, height 400 and mode 2 give 600 by WRAP_CONTENT, while
        // mode 1 gives 600 by 400.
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
    public PayPassDialog setCancelOnTouchOutside(boolean isOut){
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
    public PayPassDialog setAnimationAndGravity(int animationID,int gravityID){

        // window is set only by the one-argument constructor or a setLayout method, so one of
        // those must run first.
        window.setWindowAnimations(animationID);
        window.setGravity(gravityID);

        return this;
    }

    public void dismiss() {

        // Only a showing dialog is dismissed and cleared; afterwards dialog and window are null,
        // so the setters need a fresh show() call.
        if (dialog != null && dialog.isShowing() ) {

            dialog.dismiss();
            dialog = null;
            window = null;
        }
    }
}
