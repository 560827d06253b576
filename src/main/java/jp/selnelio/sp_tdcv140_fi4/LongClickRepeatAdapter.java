package jp.selnelio.sp_tdcv140_fi4;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Makes a held view repeat its click. A plain tap stays one ordinary click with no tag. Once the
 * view is long-pressed its click repeats every REPEAT_INTERVAL ms until it is released; during the
 * repeats the tag is the literal "Repeat", which the onClick handlers compare by identity to step
 * by 10 instead of 1, and the release clears it.
 */
public class LongClickRepeatAdapter {

    private static final long REPEAT_INTERVAL = 100;

    public static void bless(final View view) {
        final Handler handler = new Handler();

        final Runnable repeat = new Runnable() {
            @Override
            public void run() {
                view.performClick();
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        };

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setTag("Repeat");
                handler.post(repeat);
                // Consumed, so the release adds no click of its own.
                return true;
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacks(repeat);
                    v.setTag(null);
                }
                // The view still handles the touch itself: taps and long presses.
                return false;
            }
        });
    }
}
