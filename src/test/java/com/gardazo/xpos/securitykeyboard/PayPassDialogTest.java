package com.gardazo.xpos.securitykeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.example.a94585.myapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PayPassDialogTest {

    private String pin;

    @Test
    public void dialogTakesDigitsAndHandsPinToListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayPassDialog dialog = new PayPassDialog(activity);
        PinKeyboardView pad = dialog.getPayView();
        pad.setPayClickListener(new PinKeyboardView.PinKeyboardListener() {
            @Override
            public void onPinComplete(String currentpin) {
                pin = currentpin;
            }

            @Override
            public void onCloseClicked() {
            }
        });
        GridView grid = (GridView) pad.findViewById(R.id.gv_pass);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 720, 1280);
        ShadowLooper.idleMainLooper();

        // fixed order: 1..9 at 0..8, confirm at 9, 0 at 10, delete at 11
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        tap(grid, 9);
        assertNull("fewer than 4 digits are not handed on", pin);
        tap(grid, 10);
        tap(grid, 4);
        tap(grid, 11);
        assertEquals("****", ((TextView) pad.findViewById(R.id.tv_pass1)).getText().toString());
        tap(grid, 9);
        assertEquals("1230", pin);
    }

    private static void tap(GridView grid, int position) {
        grid.getChildAt(position).findViewById(R.id.btNumber).performClick();
    }
}
