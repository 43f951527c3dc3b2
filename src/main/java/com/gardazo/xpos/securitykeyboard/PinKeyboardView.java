/*
 * A masked PIN pad. It inflates a layout with a close icon, two labels, one display field and a
 * twelve-cell grid, and records the tapped digits in a private string. populateKeys fills
 * keyValues, which the grid adapter reads, so the list order decides where the digits, the confirm
 * key and the delete key appear. Digit and delete taps change the PIN and a matching asterisk
 * string together, and confirm sends the PIN to the PinKeyboardListener once it has at least four
 * digits. The close icon clears the entry and calls the listener too, so setPayClickListener has
 * to be called first.
 */
package com.gardazo.xpos.securitykeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.a94585.myapplication.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinKeyboardView extends RelativeLayout {
    /**
     * The digits typed so far. The click handler limits it to 12 characters, and clearPin empties
     * it.
     */
    private String pin = "";

    /**
     * Selects shuffled or fixed digit order in populateKeys; it is false until setRandom changes
     * it.
     */
    private boolean            randomKeys;
    private ImageView          closeButton;
    private TextView           forgetText, passText;
    private GridView           keyGrid;
    private Activity           activity;
    /**
     * Twelve entries in grid order. Index 9 is always 10, which is drawn as the check key, and
     * index 11 is the delete icon's resource id rather than a digit.
     */
    private List<Integer>      keyValues;
    private TextView[]         passTextViews;
    /**
     * Only element 0, the masked display, is used.
     */
    private View               layoutView;
    private PinKeyboardListener listener;

    /**
     * The owner gets the whole PIN on an accepted confirm, and a call when the close icon is
     * tapped.
     */
    public interface PinKeyboardListener {

        void onPinComplete(String currentpin);

        void onCloseClicked();
    }

    public void setPayClickListener(PinKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Passes straight to RelativeLayout without inflating the keypad, so none of the view fields
     * are assigned.
     */
    public PinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Casting requires an Activity context, otherwise ClassCastException; the activity
        // inflates grid cells and supplies colour resources.
        activity = (Activity) context;
        initViews();
        // Inflation used a null parent, so the inflated root must be attached here.
        addView(layoutView);
    }

    public PinKeyboardView(Context context) {
        super(context);
        activity = (Activity) context;

        initViews();
        addView(layoutView);
    }

    private void initViews() {
        layoutView = LayoutInflater.from(activity).inflate(R.layout.view_paypass_layout, null);

        closeButton = (ImageView) layoutView.findViewById(R.id.iv_close);
        forgetText = (TextView) layoutView.findViewById(R.id.tv_forget);
        passText = (TextView) layoutView.findViewById(R.id.tv_passText);

        passTextViews = new TextView[1];
        passTextViews[0] = (TextView) layoutView.findViewById(R.id.tv_pass1);

        keyGrid = (GridView) layoutView.findViewById(R.id.gv_pass);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is cleared before the callback; a missing listener makes the callback
                // throw NullPointerException.
                clearPin();
                listener.onCloseClicked();
            }
        });
        // Java runs field initializers before the constructor body, so keyAdapter already exists
        // when populateKeys attaches it.
        populateKeys();
    }

    private void populateKeys() {
        // Shuffles the eleven values 0 to 10, then forces 10 to index 9 so the check key never
        // moves. For example, if 10 is at index 5, removing it shifts indices 6 to 10 down by one,
        // and inserting at 9 puts 10 back between them.
        if (randomKeys) {
            keyValues = new ArrayList<>();
            keyValues.clear();
            for (int i = 0; i <= 10; i++) {
                keyValues.add(i);
            }
            Collections.shuffle(keyValues);
            for (int i = 0; i <= 10; i++) {
                // Meeting 10 again at index 9 removes and re-inserts it in the same place, so the
                // final position is 9 either way.
                if (keyValues.get(i) == 10) {
                    keyValues.remove(i);
                    keyValues.add(9, 10);
                }
            }
            // Index 11 keeps the drawable id, which getView sets as the cell background.
            keyValues.add(R.mipmap.ic_pay_del0);
        } else {
            // Fixed order: 1 to 9 in positions 0 to 8, then 10 for the check key, then 0 in
            // position 10.
            keyValues = new ArrayList<>();
            keyValues.clear();
            for (int i = 1; i <= 9; i++) {
                keyValues.add(i);
            }
            keyValues.add(10);
            keyValues.add(0);
            keyValues.add(R.mipmap.ic_pay_del0);
        }

        // Attaching the adapter again makes the grid rebuild its cells from the current list.
        if (keyGrid != null && keyAdapter != null) {
            keyGrid.setAdapter(keyAdapter);
        }
    }

    /**
     * One asterisk per entered digit, kept the same length as pin so a delete trims both.
     */
    String maskText = "";
    BaseAdapter keyAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return keyValues.size();
        }

        @Override
        public Object getItem(int position) {
            return keyValues.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            // First use of a cell inflates it and stores a holder in the tag; reused cells read
            // the holder back and skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.view_paypass_gridview_item, null);
                holder = new ViewHolder();
                holder.keyText = (TextView) convertView.findViewById(R.id.btNumber);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The value is drawn as text by default; positions 9 and 11 then replace it with a
            // check mark or an icon.
            holder.keyText.setText(keyValues.get(position) + "");

            if (position == 9) {
                holder.keyText.setText("√");
                holder.keyText.setBackgroundColor(activity.getResources().getColor(R.color.graye3));
            }
            if (position == 11) {
                holder.keyText.setText("");
                holder.keyText.setBackgroundResource(keyValues.get(position));
            }

            // The delete cell swaps between pressed and normal icons. The handler returns false,
            // so the click listener still runs.
            if (position == 11) {
                holder.keyText.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (position == 11) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    //更改为按下时的背景图片
                                    holder.keyText.setBackgroundResource(R.mipmap.ic_pay_del1);
                                    break;
                                // Movement switches back to the normal icon at once, even while
                                // the finger is still down on the key.
                                case MotionEvent.ACTION_MOVE:
                                    //改为抬起时的图片
                                    holder.keyText.setBackgroundResource(R.mipmap.ic_pay_del0);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    //改为抬起时的图片
                                    holder.keyText.setBackgroundResource(R.mipmap.ic_pay_del0);
                                    break;
                            }
                        }
                        return false;
                    }
                });
            }

            // A listener capturing this position is set on every getView call, so a recycled cell
            // acts for the position it now shows.
            holder.keyText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Positions 0 to 8 and 10 are digits. Taps beyond 12 digits are ignored.
                    if (position < 11 && position != 9) {
                        if (pin.length() >= 12) {
                            return;
                        }
                        // Appends the value stored at this cell, so with shuffling the digit added
                        // depends on the shuffled order.
                        pin = pin + keyValues.get(position);
                        Log.i("test", "strPass add---" + pin.length());

                        maskText = maskText + "*";
                        passTextViews[0].setText(maskText);
                    } else if (position == 11 && pin.length() > 0) {
                        pin = pin.substring(0, pin.length() - 1);
                        Log.i("test", "strPass del---" + pin.length());

                        maskText = maskText.substring(0, maskText.length() - 1);
                        passTextViews[0].setText(maskText);
                    }

                    // Confirm with fewer than 4 digits returns with no feedback. Otherwise the PIN
                    // is passed on and left in place until clearPin.
                    if (position == 9) {
                        if (pin.length() < 4) {
                            return;
                        }
                        listener.onPinComplete(pin);
                    }
                }
            });
            return convertView;
        }
    };

    /**
     * 提高GridView效率的ViewHolder
     */
    static class ViewHolder {
        public TextView keyText;
    }

    /**
     * Rebuilds the key order and refreshes the grid without clearing the digits already entered.
     */
    public PinKeyboardView setRandom(boolean israndom) {
        this.randomKeys = israndom;
        populateKeys();
        keyAdapter.notifyDataSetChanged();
        return this;
    }

    /**
     * Each setter changes one property of the close icon or a label and returns this for chaining.
     */
    public PinKeyboardView setCloseImageResource(int drawable) {
        closeButton.setImageResource(drawable);
        return this;
    }

    public PinKeyboardView setCloseImageBitmap(Bitmap bm) {
        closeButton.setImageBitmap(bm);
        return this;
    }

    public PinKeyboardView setCloseImageDrawable(Drawable drawable) {
        closeButton.setImageDrawable(drawable);
        return this;
    }

    public PinKeyboardView setForgetText(String text) {
        forgetText.setText(text);
        return this;
    }

    public PinKeyboardView setForgetTextSize(float textSize) {
        forgetText.setTextSize(textSize);
        return this;
    }

    public PinKeyboardView setForgetTextColor(int color) {
        forgetText.setTextColor(color);
        return this;
    }

    public PinKeyboardView setPassText(String text) {
        passText.setText(text);
        return this;
    }

    public PinKeyboardView setPassTextSize(float textSize) {
        passText.setTextSize(textSize);
        return this;
    }

    public PinKeyboardView setPassTextColor(int color) {
        passText.setTextColor(color);
        return this;
    }

    /**
     * Empties the PIN and its mask together so their lengths match; used by the close handler and
     * open to the owner.
     */
    public PinKeyboardView clearPin() {
        pin = "";
        maskText = "";
        passTextViews[0].setText("");
        return this;
    }
}
