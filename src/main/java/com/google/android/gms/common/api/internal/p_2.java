package com.google.android.gms.common.api.internal;

import com.drarilia.soundmeternoisehd.MainActivity;

/* The app's own main-thread work (no Google library holds it): 1 shows a calibrated result. */
public class p_2 implements Runnable {
    private final MainActivity activity;
    private final int result;
    private final int kind;

    public p_2(final MainActivity activity, final int result, final int kind) {
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            final int offset = activity.calibOffset;
            activity.calibResultText.setText("" + activity.currentDb + (offset >= 0 ? " + " + offset : " - " + Math.abs(offset)) + " = " + result + "dB");
        }
    }
}
