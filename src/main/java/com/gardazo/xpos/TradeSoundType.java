/*
 * Pairs each selectable prompt tone with its ToneGenerator constant, which is fixed when the enum
 * constant is built.
 */
package com.gardazo.xpos;

import android.media.ToneGenerator;

/**
 * The tones an app can choose for the trade prompts (setCustomTradeSound); each plays the
 * ToneGenerator tone it names.
 */
public class TradeSoundType {
    public enum Type {
        BEEP(ToneGenerator.TONE_PROP_BEEP),
        BEEP2(ToneGenerator.TONE_PROP_BEEP2),
        ACK(ToneGenerator.TONE_PROP_ACK),
        NACK(ToneGenerator.TONE_PROP_NACK),
        PROMPT(ToneGenerator.TONE_PROP_PROMPT);

        /**
         * Package-private, so only code in com.gardazo.xpos reads the tone id.
         */
        final int soundType;

        Type(int soundType) {
            this.soundType = soundType;
        }
    }
}
