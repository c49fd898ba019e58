/*
 * Sets both system bars to one fixed colour through the window.
 */
package ui;

import android.view.Window;

public class WindowHelper {
    /* colours the status and navigation bars like the meter's background */
    public static void setupSystemBars(final Window window) {
        window.setStatusBarColor(0xFF1D1D1D);
        window.setNavigationBarColor(0xFF1D1D1D);
    }
}
