/*
 * A PIN keypad view. It inflates a layout with a close icon, two labels, one masked display field
 * and a twelve-cell key grid, and builds up the entered digits in a private string as the user
 * taps. The grid adapter reads the keyValues list that populateKeys builds, so the order of that
 * list decides which cell is a digit, the confirm key or the delete key. Digit taps add to the PIN
 * and to a matching row of asterisks, delete shortens both, and confirm passes the PIN to the
 * PinKeyboardListener once it has at least four digits. The close icon clears the entry and
 * notifies the same listener, so setPayClickListener must be called before either can fire.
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

public class CustomPinKeyboardView extends RelativeLayout {
    /**
     * Digits entered so far, kept as characters. The click handler caps it at 12, and clearPin
     * empties it.
     */
    private String pin = "";

    /**
     * When true, populateKeys shuffles the digits. It starts false, so a new view shows the fixed
     * order until setRandom(true) is called.
     */
    private boolean            randomKeys;
    private ImageView          closeButton;
    private TextView           forgetText, passText;
    private GridView           keyGrid;
    private Activity           activity;
    /**
     * Cell contents in grid order, always 12 entries. Index 9 holds 10, which is drawn as the
     * confirm key, and index 11 holds the delete icon's resource id rather than a digit.
     */
    private List<Integer>      keyValues;
    /**
     * A one-element array; only index 0, the masked display, is ever written.
     */
    private TextView[]         passTextViews;
    private View               layoutView;
    private PinKeyboardListener listener;

    /**
     * Callbacks to the owner: the full PIN when confirm is accepted, and a notice when the close
     * icon is tapped.
     */
    public interface PinKeyboardListener {

        void onPinComplete(String currentpin);

        void onCloseClicked();
    }

    public void setPayClickListener(PinKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Only forwards to RelativeLayout. It inflates no keypad and assigns none of the view fields.
     */
    public CustomPinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomPinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be an Activity or this cast throws ClassCastException; the activity is
        // later used to inflate grid cells and to read colours.
        activity = (Activity) context;
        initViews();
        // initViews inflates with a null parent, so the root only joins this view's hierarchy
        // here.
        addView(layoutView);
    }

    public CustomPinKeyboardView(Context context) {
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
                // Clears first so the keypad is empty if it is shown again; the listener must
                // already be set or the next call throws NullPointerException.
                clearPin();
                listener.onCloseClicked();
            }
        });
        // keyAdapter is a field initializer, which Java runs before the constructor body, so it is
        // already non-null when populateKeys attaches it here.
        populateKeys();
    }

    private void populateKeys() {
        // Shuffles 0 to 10 together, then moves 10 to index 9 so the confirm key keeps its slot.
        // For example, if 10 lands at index 2, removing it shifts indices 3 to 10 left by one, and
        // inserting at 9 places it back among the shifted values.
        if (randomKeys) {
            keyValues = new ArrayList<>();
            keyValues.clear();
            for (int i = 0; i <= 10; i++) {
                keyValues.add(i);
            }
            Collections.shuffle(keyValues);
            for (int i = 0; i <= 10; i++) {
                // If the loop meets 10 again at index 9, the remove and re-insert leave the list
                // unchanged, so 10 ends at index 9 in every case.
                if (keyValues.get(i) == 10) {
                    keyValues.remove(i);
                    keyValues.add(9, 10);
                }
            }
            // Index 11 stores the drawable id itself; getView uses it as the cell background
            // instead of printing it.
            keyValues.add(R.mipmap.ic_pay_del0);
        } else {
            // Fixed order: positions 0 to 8 hold 1 to 9, position 9 holds 10 for confirm, and
            // position 10 holds 0.
            keyValues = new ArrayList<>();
            keyValues.clear();
            for (int i = 1; i <= 9; i++) {
                keyValues.add(i);
            }
            keyValues.add(10);
            keyValues.add(0);
            keyValues.add(R.mipmap.ic_pay_del0);
        }

        // Setting the adapter again makes the grid rebuild every cell from the new list.
        if (keyGrid != null && keyAdapter != null) {
            keyGrid.setAdapter(keyAdapter);
        }
    }

    /**
     * One asterisk per digit in pin, always the same length, so one delete can trim both.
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
            // A recycled cell carries its holder in the tag, so findViewById runs only when a cell
            // is first inflated.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.view_paypass_gridview_item, null);
                holder = new ViewHolder();
                holder.keyText = (TextView) convertView.findViewById(R.id.btNumber);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every cell first shows its list value as text; positions 9 and 11 then replace it.
            holder.keyText.setText(keyValues.get(position) + "");

            if (position == 9) {
                holder.keyText.setText("√");
                holder.keyText.setBackgroundColor(activity.getResources().getColor(R.color.graye3));
            }
            if (position == 11) {
                holder.keyText.setText("");
                holder.keyText.setBackgroundResource(keyValues.get(position));
            }

            // Press feedback for the delete cell. Returning false leaves the event unconsumed, so
            // the click listener below still gets the tap.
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
                                // Any finger movement restores the normal icon, even while the
                                // finger stays on the key.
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

            // A new listener is set on each getView call and captures this position, so a reused
            // cell always acts for the cell it now shows.
            holder.keyText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Digit cells are positions 0 to 8 and 10. Once 12 digits are entered, further
                    // digit taps are ignored.
                    if (position < 11 && position != 9) {
                        if (pin.length() >= 12) {
                            return;
                        }
                        // Appends the value at this position, so in random mode the digit entered
                        // is whatever the shuffle put in this cell.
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

                    // A PIN of fewer than 4 digits is dropped with no feedback. Otherwise it goes
                    // to the listener and stays in place until clearPin is called.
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
     * Rebuilds keyValues in the chosen order and refreshes the grid; any digits already typed are
     * kept.
     */
    public CustomPinKeyboardView setRandom(boolean israndom) {
        this.randomKeys = israndom;
        populateKeys();
        keyAdapter.notifyDataSetChanged();
        return this;
    }

    /**
     * Each setter changes one property of the close icon or a label and returns this, so the calls
     * can be chained.
     */
    public CustomPinKeyboardView setCloseImageResource(int drawable) {
        closeButton.setImageResource(drawable);
        return this;
    }

    public CustomPinKeyboardView setCloseImageBitmap(Bitmap bm) {
        closeButton.setImageBitmap(bm);
        return this;
    }

    public CustomPinKeyboardView setCloseImageDrawable(Drawable drawable) {
        closeButton.setImageDrawable(drawable);
        return this;
    }

    public CustomPinKeyboardView setForgetText(String text) {
        forgetText.setText(text);
        return this;
    }

    public CustomPinKeyboardView setForgetTextSize(float textSize) {
        forgetText.setTextSize(textSize);
        return this;
    }

    public CustomPinKeyboardView setForgetTextColor(int color) {
        forgetText.setTextColor(color);
        return this;
    }

    public CustomPinKeyboardView setPassText(String text) {
        passText.setText(text);
        return this;
    }

    public CustomPinKeyboardView setPassTextSize(float textSize) {
        passText.setTextSize(textSize);
        return this;
    }

    public CustomPinKeyboardView setPassTextColor(int color) {
        passText.setTextColor(color);
        return this;
    }

    /**
     * Resets the PIN and its mask together so their lengths stay equal. The close handler calls
     * this, and so can the owner to start over.
     */
    public CustomPinKeyboardView clearPin() {
        pin = "";
        maskText = "";
        passTextViews[0].setText("");
        return this;
    }
}
