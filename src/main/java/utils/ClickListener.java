package utils;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores a second click within a second of the last one (double taps). */
public abstract class ClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 1000;
    private long lastClickAt = 0;

    public abstract void onViewClick(View view);

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickAt != 0 && now - lastClickAt < MIN_INTERVAL_MS) return;
        lastClickAt = now;
        onViewClick(view);
    }
}
