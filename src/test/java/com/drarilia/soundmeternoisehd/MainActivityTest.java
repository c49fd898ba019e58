/*
 * Drives MainActivity under Robolectric with native graphics, so drawn pixels can be read back,
 * and with a fake microphone that returns every sample at the current level. open stands in for
 * the host by creating and sizing the surface. await pumps the main looper until a condition
 * holds, because posted work runs only when the test idles it. tearDown destroys each surface
 * before closing its controller, so no render thread outlives its test.
 */
package com.drarilia.soundmeternoisehd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import common.AppPrefs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /* what the microphone hears: every sample at this value; 1000 reads 65 dB, 2000 reads 71 dB */
    private static volatile short level;
    /**
     * Every launched activity is kept, so tearDown can shut each one down.
     */
    private final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // Reset so that no settings object from an earlier test carries over.
        AppPrefs.instance = null;
        level = 0;
        // Each AudioRecord reads from this source on the sampler thread, which is why level is
        // volatile; a change is heard from the next buffer on.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                Arrays.fill(data, offset, offset + size, level);
                try {
                    // The short sleep paces the sampler loop instead of letting it spin.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // This always reports a full read, so the sampler passes its own buffer without
                // copying.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : controllers) {
            // Destroying the surface first ends the render thread before the controller closes.
            controller.get().surfaceDestroyed(controller.get().surfaceHolder);
            controller.close();
        }
        ShadowAudioRecord.clearSource();
    }

    private ActivityController<MainActivity> launch() {
        // setup runs create, start, post-create and resume, and makes the activity visible.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(controller);
        return controller;
    }

    /* launches and does the host's part for the surface, which Robolectric never creates nor sizes */
    private MainActivity open() throws InterruptedException {
        final MainActivity activity = launch().get();
        final FakeSurfaceHolder holder = (FakeSurfaceHolder) activity.surfaceHolder;
        // Each registered callback gets surfaceCreated by hand, then the 720 by 1280 size, after
        // which the layout is awaited.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
        await(() -> activity.layoutReady);
        return activity;
    }

    /* waits for the condition, running the main thread's posted work meanwhile */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, then fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the looper lets posted main-thread work, such as starting the render thread,
            // run while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static boolean touch(final MainActivity activity, final int action, final Rect rect) {
        // Sends the event at the rect's centre through the surface view, so its touch listener
        // handles it; the result tells whether it was consumed.
        return activity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rect.centerX(), rect.centerY(), 0));
    }

    private static void click(final AlertDialog dialog, final int which) {
        dialog.getButton(which).performClick();
        // Idles so that anything the click posted to the main looper has run before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* one buffer of a level that the smoothing has settled on, past the start delay and throttle */
    private static void hear(final MainActivity activity, final int value) {
        // 64 samples all at value give an RMS of value, so a smoothed level already at value stays
        // put.
        activity.smoothedRms = value;
        activity.firstSampleTime = 1;
        activity.lastDbUpdate = 0;
        final short[] samples = new short[64];
        Arrays.fill(samples, (short) value);
        activity.processSamples(samples);
    }

    @Test
    public void openStartsTheRenderThreadAndDrawsTheGauge() throws InterruptedException {
        final MainActivity activity = open();
        // The render thread is started through posted work, so it can appear after the layout.
        await(() -> activity.renderThread != null);
        assertTrue(activity.renderThread.isAlive());

        final Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // -60 degrees is a quarter of the way along the -120 to 120 sweep.
        activity.targetAngle = -60;
        activity.drawGauge(new Canvas(screen));
        // the bar behind the current label, the swept part of the scale in colour, the rest grey
        assertEquals(0xFFB50000, screen.getPixel(1, activity.barY + activity.labelStep / 2));
        // the middle of the ring, 109 px from the pivot in the 400 px wide scale art
        final int radius = activity.scaleRect.width() * 109 / 400;
        // At 720 px the radius is 196 px, 78480 / 400 by integer division; left of the pivot lies
        // in the swept part and right of it does not.
        assertEquals(0xFF43A047, screen.getPixel(activity.pivot.x - radius, activity.pivot.y));
        assertEquals(0xFF9E9E9E, screen.getPixel(activity.pivot.x + radius, activity.pivot.y));
    }

    @Test
    public void microphoneSamplesGiveTheSmoothedReading() throws InterruptedException {
        level = 1000;
        final MainActivity activity = open();
        // Every sample at 1000 is heard from the first buffer, so the current reading, min and max
        // all reach 65.
        await(() -> "65".equals(activity.currentText) && "65".equals(activity.minText) && "65".equals(activity.maxText));
        // The asserts pin the needle to angleScale × (dB - 70) / 70: 65 dB gives -120 × 5 / 70.
        assertEquals(5, activity.levelIndex);
        assertEquals(-120f * 5 / 70, activity.targetAngle, 0.001f);
    }

    @Test
    public void readingsMapToLabelAndNeedleWithinTheirRange() {
        final ActivityController<MainActivity> controller = launch();
        final MainActivity activity = controller.get();
        // Pausing and stopping ends the sampler, so only the buffers fed by hand below set the
        // reading.
        controller.pause().stop();
        // No surface is laid out here, so the values the layout would set are set by hand.
        activity.layoutReady = true;
        activity.angleScale = 120;

        hear(activity, 0); // -infinity, held to 0, as the first reading
        assertEquals("0", activity.currentText);
        assertEquals(0, activity.levelIndex);
        // A reading of 0 puts the needle at the left end, -angleScale.
        assertEquals(-120f, activity.targetAngle, 0.001f);
        hear(activity, 936); // 64.3 dB
        assertEquals(5, activity.levelIndex);
        // 64.3 dB places the needle as 64 does, at -120 × 6 / 70, while its label index stays 5.
        assertEquals(-120f * 6 / 70, activity.targetAngle, 0.001f);
        hear(activity, 1075); // 65.5 dB
        assertEquals(6, activity.levelIndex);
        // a change within 250 ms of the last update is shown once they have passed
        activity.lastDbUpdate = System.currentTimeMillis();
        activity.smoothedRms = 2000; // 71 dB
        activity.processSamples(new short[] {2000});
        hear(activity, 2000);
        assertEquals("71", activity.currentText);
        // Raising the offset pushes full scale past the top, to test the upper limit.
        activity.offsetDb = 60;
        hear(activity, 32767); // 149 dB, held to 140
        assertEquals("140", activity.currentText);
        assertEquals(13, activity.levelIndex);
        // 140 dB is the top of the range: index 13, with the needle at +angleScale.
        assertEquals(120f, activity.targetAngle, 0.001f);
    }

    @Test
    public void deviceInNoTableGetsTheDefaultOffset() {
        // The device Robolectric reports matches no table, so the default of 6 is expected.
        assertEquals(6, launch().get().offsetDb);
    }

    @Test
    public void calibrationIsAppliedAndLoadedAtTheNextStart() throws InterruptedException {
        level = 1000;
        final MainActivity activity = open();
        await(() -> "65".equals(activity.currentText));
        // A down and then an up inside button 1 open the calibration dialog.
        touch(activity, MotionEvent.ACTION_DOWN, activity.button1Rect);
        touch(activity, MotionEvent.ACTION_UP, activity.button1Rect);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("65 + 0 = 65dB", activity.calibResultText.getText().toString());

        activity.calibPlusButton.performClick();
        activity.calibPlusButton.performClick();
        assertEquals("2", activity.calibOffsetText.getText().toString());
        assertEquals("65 + 2 = 67dB", activity.calibResultText.getText().toString());
        // the live line follows the sound, refreshed from the sampler thread
        level = 2000;
        // await idles the main looper, which lets the posted refresh run.
        await(() -> "71 + 2 = 73dB".equals(activity.calibResultText.getText().toString()));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A fresh activity reads the applied offset back from the shared preferences.
        assertEquals(2, launch().get().calibOffset);

        // showDialog reuses the same dialog, so dialog still refers to it for the Cancel click.
        activity.showDialog(MainActivity.DIALOG_CALIBRATE_ID);
        activity.calibMinusButton.performClick();
        assertEquals("1", activity.calibOffsetText.getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel restores the saved 2 and drops the unsaved 1.
        assertEquals(2, activity.calibOffset);
    }

    @Test
    public void calibrationStaysWithinThirtyAndDisablesTheEndButton() {
        final MainActivity activity = launch().get();
        activity.showDialog(MainActivity.DIALOG_CALIBRATE_ID);
        // 31 clicks try to pass the limit; the offset stops at 30 and plus turns disabled.
        for (int i = 0; i < 31; i++) activity.calibPlusButton.performClick();
        assertEquals(30, activity.calibOffset);
        assertFalse(activity.calibPlusButton.isEnabled());
        activity.calibMinusButton.performClick();
        assertTrue(activity.calibPlusButton.isEnabled());
        // From 29, sixty clicks would reach -31, but the offset stops at -30.
        for (int i = 0; i < 60; i++) activity.calibMinusButton.performClick();
        assertEquals(-30, activity.calibOffset);
        assertFalse(activity.calibMinusButton.isEnabled());
        // With no reading yet, the line shows 0 - 30, and the result is held at 0 instead of going
        // negative.
        assertEquals("0 - 30 = 0dB", activity.calibResultText.getText().toString());
    }

    @Test
    public void buttonTwoOpensTheInfoDialog() throws InterruptedException {
        final MainActivity activity = open();
        touch(activity, MotionEvent.ACTION_DOWN, activity.button2Rect);
        touch(activity, MotionEvent.ACTION_UP, activity.button2Rect);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.info), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void ratePromptShowsAfterFortyFiveSecondsUntilRated() throws InterruptedException {
        final MainActivity activity = open();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        activity.drawGauge(canvas);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moving startTime back 46 s puts the run past the 45 s mark without waiting.
        activity.startTime -= 46000;
        activity.showDialog(MainActivity.DIALOG_CALIBRATE_ID);
        activity.drawGauge(canvas);
        // While another dialog is showing, the draw does not put the rate prompt over it.
        assertEquals(activity.calibDialog, ShadowAlertDialog.getLatestAlertDialog());
        activity.dismissDialog(1);
        // Once that dialog is dismissed, the next draw shows the rate prompt.
        activity.drawGauge(canvas);
        final AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(activity.calibDialog, rate);
        assertTrue(rate.isShowing());

        click(rate, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.prefs.preferences.getBoolean("soundMeterHDPRO.wasRated", false));
        // The positive button opens the store's details page for this package.
        assertEquals("market://details?id=com.drarilia.soundmeternoisehd", shadowOf(activity).getNextStartedActivity().getDataString());
        // After a pause and resume, the stored flag keeps the prompt from being queued again.
        controllers.get(0).pause().resume();
        assertFalse(activity.rateDialogPending);
    }

    @Test
    public void moreAppsShowsFromTheThirdRunAtMostEveryTwoDays() {
        // Each launch counts as a run, through the shared preferences.
        launch();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The third run shows the dialog, recognised by its title resource.
        final MainActivity third = launch().get();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(third.getString(R.string.dialog_moreapps_title), shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://search?q=pub:Drarilia", shadowOf(third).getNextStartedActivity().getDataString());

        launch();
        // A fourth run straight after shows no new dialog, because two days have not passed.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void touchShowsPressedArtAndTheIndicatorResetsTheExtremes() throws InterruptedException {
        final MainActivity unready = launch().get();
        // An activity with no laid-out surface reports the touch as not consumed.
        assertFalse(touch(unready, MotionEvent.ACTION_DOWN, new Rect(0, 0, 10, 10)));

        level = 2000;
        final MainActivity activity = open();
        // Max rises to 71 first; the lower level then sets min to 65 while max keeps 71.
        await(() -> "71".equals(activity.maxText));
        level = 1000;
        await(() -> "65".equals(activity.minText));
        assertEquals("71", activity.maxText);

        touch(activity, MotionEvent.ACTION_DOWN, activity.button1Rect);
        assertTrue(activity.button1Pressed);
        // Cancel clears the press without opening the dialog.
        touch(activity, MotionEvent.ACTION_CANCEL, activity.button1Rect);
        assertFalse(activity.button1Pressed);

        touch(activity, MotionEvent.ACTION_DOWN, activity.indicatorRect);
        assertTrue(activity.indicatorPressed);
        touch(activity, MotionEvent.ACTION_UP, activity.indicatorRect);
        assertFalse(activity.indicatorPressed);
        // After the reset, the next readings, all 65, become both extremes.
        await(() -> "65".equals(activity.maxText) && "65".equals(activity.minText));
    }

    @Test
    public void lifecycleEndsAndStartsTheThreads() throws InterruptedException {
        final MainActivity activity = open();
        await(() -> activity.renderThread != null);
        final Thread renderThread = activity.renderThread;
        final Thread sampler = activity.soundSampler.thread;
        assertTrue(sampler.isAlive());

        final ActivityController<MainActivity> controller = controllers.get(0);
        // Pause and stop end the sampler thread before they return and clear its reference.
        controller.pause().stop();
        assertFalse(sampler.isAlive());
        assertNull(activity.soundSampler.thread);
        // Start makes a fresh thread instead of reusing the ended one.
        controller.start();
        assertTrue(activity.soundSampler.thread.isAlive());
        assertNotSame(sampler, activity.soundSampler.thread);

        // Destroying the surface ends the render thread before it returns and clears the field.
        activity.surfaceDestroyed(activity.surfaceHolder);
        assertFalse(renderThread.isAlive());
        assertNull(activity.renderThread);
    }
}
