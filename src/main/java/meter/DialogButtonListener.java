/*
 * Handles the dialogs' buttons; the kind fixed at construction chooses the action, and the button
 * passed as which is not consulted.
 */
package meter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.drarilia.soundmeternoisehd.MainActivity;

/* Dialog buttons: 0 calibration Cancel, 1 calibration Apply, 2 rate OK, 3 more apps OK. */
public class DialogButtonListener implements DialogInterface.OnClickListener {
    private static final String CALIBRATION_KEY = "soundMeterHDPRO.calibrationValue";

    private final MainActivity activity;
    private final int kind;

    public DialogButtonListener(final MainActivity activity, final int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0:
                // Cancel drops changes made with the plus and minus buttons by reloading the saved
                // offset, or 0 if none was ever saved.
                activity.calibOffset = activity.prefs.getInt(0, CALIBRATION_KEY);
                break;
            case 1:
                // Apply stores the offset now shown, so later starts load it.
                activity.prefs.putInt(activity.calibOffset, CALIBRATION_KEY);
                break;
            case 2:
                // The rated flag is stored before the store page opens, so the rate prompt is not
                // offered again.
                activity.prefs.preferences.edit().putBoolean("soundMeterHDPRO.wasRated", true).apply();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                break;
            case 3:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Drarilia")));
                break;
        }
    }
}
