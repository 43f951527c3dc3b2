/*
 * Robolectric tests of the PIN pad held by PayPassDialog: one taps keys on the pad's grid and
 * checks the masked display and the PIN passed to the listener, the other turns on shuffling and
 * checks where each key lands. Both tests measure and lay out the grid at a fixed size and idle
 * the main looper before reading its cells, because a GridView has no child views until it has
 * been laid out.
 */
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

    /**
     * Set only by the listener's onPinComplete, so it stays null until the pad accepts a confirm.
     */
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
        // An exact width of 720 and a height of at most 1280 give the grid room to create all
        // twelve cells, so getChildAt reaches positions 0 to 11.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 720, 1280);
        // Runs the main-thread work posted during setup and layout before the first tap.
        ShadowLooper.idleMainLooper();

        // fixed order: 1..9 at 0..8, confirm at 9, 0 at 10, delete at 11
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2);
        // Confirm after only three digits (1, 2, 3).
        tap(grid, 9);
        assertNull("fewer than 4 digits are not handed on", pin);
        // Position 10 adds 0, making 1230; position 4 adds 5, making 12305; position 11 deletes
        // the 5 again.
        tap(grid, 10);
        tap(grid, 4);
        tap(grid, 11);
        // Four masking characters after the delete show that the removed fifth digit left nothing
        // on the display.
        assertEquals("****", ((TextView) pad.findViewById(R.id.tv_pass1)).getText().toString());
        tap(grid, 9);
        assertEquals("1230", pin);
    }

    @Test
    public void shuffledPadKeepsConfirmAndDeleteInPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setRandom returns the pad, so the call chains straight onto getPayView.
        PinKeyboardView pad = new PayPassDialog(activity).getPayView().setRandom(true);
        GridView grid = (GridView) pad.findViewById(R.id.gv_pass);
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 720, 1280);
        ShadowLooper.idleMainLooper();

        StringBuilder digits = new StringBuilder();
        // Positions 9 and 11 must keep the confirm and delete labels; the other ten labels, once
        // sorted, must give each digit exactly once.
        for (int p = 0; p < 12; p++) {
            String key = ((TextView) grid.getChildAt(p).findViewById(R.id.btNumber)).getText().toString();
            if (p == 9) {
                assertEquals("√", key);
            } else if (p == 11) {
                assertEquals("", key);
            } else {
                digits.append(key);
            }
        }
        char[] sorted = digits.toString().toCharArray();
        java.util.Arrays.sort(sorted);
        assertEquals("0123456789", new String(sorted));
    }

    /**
     * Clicks the btNumber view inside the cell, so the cell must already exist and the grid must
     * have been laid out.
     */
    private static void tap(GridView grid, int position) {
        grid.getChildAt(position).findViewById(R.id.btNumber).performClick();
    }
}
