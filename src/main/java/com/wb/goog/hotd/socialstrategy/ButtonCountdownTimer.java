/*
 * Counts down on a button, rewriting its text with a fixed label and a seconds count on each tick,
 * then closes the activity owned by the starter when the time runs out.
 */
package com.wb.goog.hotd.socialstrategy;

import android.os.CountDownTimer;
import android.widget.Button;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class ButtonCountdownTimer extends CountDownTimer {

    final HostActivity.TimerStarter outer;
    final Button button;
    final CharSequence text;

    ButtonCountdownTimer(HostActivity.TimerStarter starter, long millisInFuture, long countDownInterval, Button targetButton, CharSequence label) {
        super(millisInFuture, countDownInterval);
        outer = starter;
        button = targetButton;
        text = label;
    }

    @Override
    public void onFinish() {
        // The finish step goes through the starter to reach its owning activity.
        HostActivity activity = outer.owner;
        activity.finish();
    }

    // Shows the label together with the remaining whole seconds, rounded up.
    @Override
    public void onTick(long millisUntilFinished) {
        // With 2500 ms left, toSeconds truncates to 2 and adding 1 shows 3.
        button.setText(String.format(Locale.getDefault(), HostActivity.decodeString(1677), new Object[] {
            text, Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1L)
        }));
    }
}
