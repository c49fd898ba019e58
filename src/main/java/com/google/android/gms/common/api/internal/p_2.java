package com.google.android.gms.common.api.internal;

import com.drarilia.soundmeternoisehd.MainActivity;

/*
 * The app's own main-thread work (no Google library holds it): 1 shows the calibrated result,
 * worked out again there from the current reading and offset.
 */
public class p_2 implements Runnable {
    private final MainActivity activity;
    private final int kind;

    public p_2(final MainActivity activity, final int result, final int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) activity.updateCalibText();
    }
}
