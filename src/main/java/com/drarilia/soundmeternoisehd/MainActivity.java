/*
 * Runs a sound level meter screen. A sampler thread passes short PCM buffers to processSamples,
 * which turns their RMS into a smoothed, offset and clamped dB value and stores display text, a
 * target needle angle and a scale index in shared public fields. A render thread, managed from the
 * surface callbacks, calls drawGauge, which eases the scale scroll and the needle toward those
 * targets each frame. surfaceChanged clears layoutReady and starts a SurfaceRenderer thread for
 * the new size; until layoutReady is true again, drawGauge draws only a placeholder and
 * processSamples discards buffers. onResume picks a per-device dB offset from encoded tables, and
 * a calibration dialog adds a user offset between -30 and 30.
 */
package com.drarilia.soundmeternoisehd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import java.io.UnsupportedEncodingException;

import input.TouchListener;
import ui.WindowHelper;

import common.AppPrefs;
import common.PeriodicListener;
import common.RepeatingTask;

import meter.CalibTextUpdater;
import meter.DialogButtonListener;
import meter.RenderThread;
import meter.SoundSampler;
import meter.SurfaceRenderer;
import meter.TextRenderer;
import meter.UiRunnable;

/**
 * Registers itself as the callback of its own SurfaceView holder, so surface creation, resizing
 * and destruction drive the render thread and the layout.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, PeriodicListener {
    /* static vars */
    private static final long LABEL_THROTTLE = 250;
    /**
     * Minimum gap in ms between changes to the current reading and needle target in
     * processSamples, so the needle target moves at most about four times a second.
     */
    private static final long DB_REDRAW_THROTTLE = 250;
    /**
     * Buffers that arrive within this many ms of the first buffer after layout only feed
     * smoothedRms; no reading is shown, so the average can settle from its starting value of 0.
     */
    private static final long STABLE_START_DELAY = 500;
    /**
     * Minimum gap in ms between calibration dialog refreshes triggered from processSamples.
     */
    private static final long DIALOG_REFRESH_INTERVAL = 500;

    /**
     * Gate in ms for the min and max label updates in processSamples.
     */
    private static final long SLOW_UPDATE_THROTTLE = 500;

    /**
     * The rating prompt in drawGauge waits at least 45 s after startTime, which onResume resets.
     */
    private static final long MIN_AFTER_RATING_PROMPT = 45000;

    /**
     * Compared in onResume against the stored time the more-apps dialog was last shown.
     */
    private static final long OTHER_GAMES_COOLDOWN_MS = 172800000L; // 2 days

    /**
     * Written by processSamples and drawn by drawGauge each frame; all stay empty until the first
     * qualifying reading.
     */
    public String minText = "";
    public String maxText = "";
    public String currentText = "";

    public long startTime;

    /* dialogs */
    public static final int DIALOG_CALIBRATE_ID = 1;
    /**
     * IDs passed to showDialog; onCreateDialog builds one dialog per ID and returns null for any
     * other value.
     */
    public static final int DIALOG_RATE_ID = 2;
    public static final int DIALOG_INFO_ID = 3;
    public static final int DIALOG_MOREAPPS_ID = 4;

    /* banner */
    public IronSourceBannerLayout banner;

    /**
     * onPause removes its pending callback and drops its handler; onResume fires or reschedules it
     * when its state is 4 and marks it resumed.
     */
    public RepeatingTask refreshTask;

    /* dB level label */
    public static final String[] dbLabels = { // 14 labels
            "10dB - Breathing",
            "20dB - Rustling leaves",
            "30dB - Whisper",
            "40dB - Quiet library",
            "50dB - Moderate rainfall",
            "60dB - Normal conversation",
            "70dB - Vacuum cleaner",
            "80dB - Food blender",
            "90dB - Power tools",
            "100dB - Motorcycle",
            "110dB - Rock concert",
            "120dB - Chain saw",
            "130dB - Jet takeoff (100m away)",
            "140dB - Shotgun",
    };

    /* matrixes */
    public Matrix needleMatrix;

    /* layout calculation objects */
    public DisplayMetrics displayMetrics;

    /* surface-related objects */
    public boolean surfaceReady = false;
    /**
     * True until surfaceCreated runs and set back to true in surfaceDestroyed.
     */
    public boolean surfaceLost = true;
    public SurfaceHolder surfaceHolder;
    public SurfaceView surfaceView;

    /* drawable objects */
    public Bitmap scaleBitmap;
    public Bitmap gaugeBitmap;
    public Bitmap needleBitmap;
    public Bitmap indicatorBitmap;
    public Bitmap indicatorPressedBitmap;
    public Bitmap button1Bitmap;
    public Bitmap button1PressedBitmap;
    public Bitmap button2Bitmap;
    public Bitmap button2PressedBitmap;

    /* view objects */
    public TextRenderer minLabelView;
    public TextRenderer maxLabelView;
    public TextRenderer currentLabelView;

    /* draw rectangles for views */
    public Rect scaleRect;
    public Rect gaugeRect;
    public Rect indicatorRect;
    public Rect button1Rect;
    public Rect button2Rect;

    /* surface dimensions */
    public int surfaceWidth;
    /**
     * Last size seen by surfaceChanged; surfaceDestroyed sets both to -1 so the next
     * surfaceChanged always starts a new layout, even at the same size.
     */
    public int surfaceHeight;

    /* gauge measurements */
    public Point pivot;
    /**
     * Top-left point where the scaled needle bitmap is placed; the needle rotates about (pivotX +
     * needleWidth / 2, pivotY + needleInset).
     */
    public int pivotX;
    public int pivotY;
    public float needleScale;
    /**
     * Degrees of needle swing from the 70 dB position: processSamples maps 70 dB to 0 degrees, 0
     * dB to -angleScale and 140 dB to +angleScale.
     */
    public float angleScale;

    /* needle measurements */
    public int needleWidth;
    /**
     * Per-device offset chosen in onResume and added to every dBFS value in processSamples.
     */
    public int offsetDb;
    public int needleInset;

    /**
     * Top of the red highlight bar drawn behind the labels, which is labelStep pixels tall.
     */
    public int barY;

    /* per-frame update state */
    // -1, no reading yet: a first reading of 0 dB must still set the text and the needle.
    public int lastRoundedDb = -1;
    /**
     * Angle the needle eases toward in drawGauge; set only when the rounded reading changes.
     */
    public float targetAngle;

    /**
     * Start at the integer extremes so the first qualifying reading becomes both the minimum and
     * the maximum.
     */
    public int minDb = Integer.MAX_VALUE;
    public int maxDb = Integer.MIN_VALUE;

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one; processSamples
     * snaps the needle straight to the first target only while needleAngle still holds exactly
     * this value.
     */
    public float needleAngle = Float.MIN_VALUE;

    public MainActivity() {
        // Together with amplitudeScale this sets the amplitude-to-dB factor in processSamples,
        // about 0.8784 (2500 / 10^4.5 ≈ 0.0791, times 11.11).
        refAmplitude = 2500.0 / Math.pow(10.0, 4.5);
        amplitudeScale = 11.11111111111111;
        // Base value from which onResume derives every per-device offset.
        offsetBase = 10;
    }

    /**
     * Height that keeps the bitmap's aspect ratio at targetWidth, truncated to int: a 200x100
     * bitmap at width 300 gives 0.5 * 300 = 150.
     */
    public static int scaledHeight(final Bitmap img, final int targetWidth) {
        final float ratio = (float) img.getHeight() / img.getWidth();
        return (int) (targetWidth * ratio);
    }

    /**
     * Angle the gauge clip path was last built for; drawGauge rebuilds the path only when
     * needleAngle differs from it.
     */
    public float drawnAngle = Float.MIN_VALUE;
    /* render thread state objects */
    public final Path gaugePath = new Path();
    /**
     * Guards creation and teardown of renderThread and the surface size fields across the surface
     * callbacks.
     */
    public final Object renderLock = new Object();
    public RenderThread renderThread;
    public long lastTickTime = Long.MIN_VALUE;

    /* font renderer */
    public Paint textPaint;
    public SoundSampler soundSampler;
    /**
     * Reused for every label measurement in drawGauge, so no Rect is allocated per frame.
     */
    public final Rect textBounds = new Rect();

    /* flag which indicates if layout objects were initialized */
    public boolean layoutReady = false;
    public Paint barPaint;
    /**
     * Index into dbLabels, from 0 to 13, of the label to centre on the bar; set by processSamples
     * and used by drawGauge for the scroll target.
     */
    public int levelIndex;
    public FrameLayout bannerContainer;

    public int labelY;
    public int minLabelX;
    public int maxLabelX;
    public int currentLabelY;
    /**
     * Rounded reading without the user calibration offset, clamped to 0..140; the calibration
     * dialog shows it next to the offset.
     */
    public int currentDb;

    /**
     * Each flag selects the pressed bitmap for its control in drawGauge.
     */
    public boolean indicatorPressed;
    public boolean button1Pressed;
    public boolean button2Pressed;
    /**
     * Vertical spacing between scale labels, also the height of the highlight bar.
     */
    public int labelStep;
    /**
     * Current vertical translation of the label column, eased toward its target by drawGauge.
     */
    public int scrollOffset;
    public boolean active;
    public Paint bitmapPaint;
    public TextView calibResultText;
    public TextView calibOffsetText;
    public Button calibMinusButton;
    public Button calibPlusButton;
    public final double refAmplitude;
    public final double amplitudeScale;
    /**
     * Weight kept from the previous smoothedRms, so each buffer adds 10%: after a step change, 10
     * buffers cover about 1 - 0.9^10 ≈ 65% of the jump.
     */
    public final double smoothing = 0.90;
    public double smoothedRms;
    /**
     * User calibration offset in dB, restored in onCreate and kept within -30..30 by the dialog's
     * plus and minus handlers.
     */
    public int calibOffset = 0;
    /**
     * Kept so drawGauge and processSamples can test whether the calibration dialog is showing.
     */
    public AlertDialog calibDialog;
    public AppPrefs prefs;
    /**
     * -1 means no buffer has been counted since layout became ready; processSamples sets it on the
     * first buffer and resets it while layout is not ready.
     */
    public long firstSampleTime = -1;
    public long lastDbUpdate;
    public long lastSlowUpdate;
    public long lastMinUpdate;
    public long lastMaxUpdate;
    public long lastDialogUpdate = 0;
    /**
     * Set in onResume when the rated flag is not stored; drawGauge clears it when it posts the
     * prompt, so the prompt is posted at most once per resume.
     */
    public boolean rateDialogPending;

    public int spareInt;

    /**
     * Character codes that onResume joins into the XOR key passed to matchesEncodedAny.
     */
    public static final int[] keyChars = {115, 111, 117, 110, 100, 109, 101, 116, 101, 114};

    /* checks whether the text contains any of the XOR-encoded values */
    public static boolean matchesEncodedAny(String text, String plainKey, String[] encodedValues) {
        // For each entry, Base64-decodes it, XORs byte i with key byte i modulo the key length,
        // and tests whether the result occurs anywhere in text; the first hit returns true and an
        // empty array returns false. The test is a substring match, so an entry also matches a
        // longer name that contains it.
        for (String encoded : encodedValues) {
            byte[] keyBytes;
            try {
                // UTF-8 is always available on Android, so the default-charset fallback should not
                // run.
                keyBytes = plainKey.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                keyBytes = plainKey.getBytes();
            }

            String decoded;
            try {
                byte[] data;
                try {
                    data = encoded.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    data = encoded.getBytes();
                }
                final byte[] encodedBytes = Base64.decode(data, Base64.DEFAULT);
                final byte[] result = new byte[encodedBytes.length];
                // The key repeats over the data: with a 10-byte key, data byte 12 is XORed with
                // key byte 2.
                for (int i = 0; i < encodedBytes.length; i++)
                    result[i] = (byte) (encodedBytes[i] ^ keyBytes[i % keyBytes.length]);
                decoded = new String(result, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                byte[] data;
                try {
                    data = encoded.getBytes("UTF-8");
                } catch (UnsupportedEncodingException ue) {
                    data = encoded.getBytes();
                }
                final byte[] encodedBytes = Base64.decode(data, Base64.DEFAULT);
                final byte[] result = new byte[encodedBytes.length];
                for (int i = 0; i < encodedBytes.length; i++)
                    result[i] = (byte) (encodedBytes[i] ^ keyBytes[i % keyBytes.length]);
                decoded = new String(result);
            }

            if (text.contains(decoded)) return true;
        }
        return false;
    }

    public static final int[] codeA = {54,32,53,53,60,53,55,53,55,54};
    public static final int[] codeB = {54,32,52,54,60,53,54,53,55,54};
    public static final int[] codeC = {54,32,52,53,60,53,54,54,55,53};

    /* relative (x, y) layout positions */
    public static final float[] leftMiddleRatio = {0.13F, 0.38351983F};
    public static final float[] leftUpperRatio = {0.14375F, 0.24821973F};
    public static final float[] rightLowerRatio = {0.84125F, 0.8453713F};
    public static final float[] leftLowerRatio = {0.01375F, 0.83926755F};

    /**
     * A model matching any entry here gets offsetBase + 5 in onResume, but only when the
     * manufacturer matches manufacturerList.
     */
    public static final String[] modelPlus5List = {
        "ICw9Qy1YUUE=",
        "IC44PTEjIlk2NTtC",
        "ICg9QylUVE0=",
        "ID89QyhaV0Q=",
        "NDtYJ11dUA==",
        "NDtYJ11YVQ==",
        "ICg9Qy1eVkMo",
        "ICw9Qy1YVkE=",
        "ICg9QzBUXE0=",
        "ID89QyhaVEQ=",
        "ICg9Qy1aUUM=",
        "NDtYJ11eVQ==",
        "ICcjQyFfVEQ=",
        "ICw9QzZYVkQ=",
        "ICcjQyFfUEQ=",
        "NDtYIFNcVQ==",
        "ICg9Qy1eVEM=",
        "ICw9Qy1bVUE=",
        "ICcjQyFfUEQ=",
        "ICcjQyFcU0Q=",
        "ICg9Qy1aVEM=",
        "NDtYIFNdVUQ=",
        "ID89QyhUVUQ=",
        "ICg9QzBVXU0=",
    };
    /**
     * Checked after modelPlus5List for the same manufacturer; a match gives offsetBase + 7.
     */
    public static final String[] modelPlus7List = {
        "ICg9QzBUXU0=",
        "ID89QyBaVEQ=",
        "NDtYJ11cVUQ=",
        "NDtYJ11fVEQ=",
        "NDtYJ11eVUE=",
    };
    /**
     * Checked next for the same manufacturer; a match gives offsetBase - 3.
     */
    public static final String[] modelMinus3List = {
        "ICJYKV1fVTI=",
        "ICJYKV1fVT0=",
        "ICJYKV1fVSA=",
        "ICJYKV1fUDI=",
        "ICJYKV1fUD0=",
    };
    /**
     * Checked next for the same manufacturer; a match gives offsetBase - 1.
     */
    public static final String[] modelMinus1List = {
        "NFZFXg==",
    };
    /**
     * Matched against the lowercased manufacturer; a match selects the first and longest branch of
     * model tables in onResume.
     */
    public static final String[] manufacturerList = {
        "AA4YHREDAg==",
    };
    /**
     * Checked next for the same manufacturer; a match gives offsetBase + 2.
     */
    public static final String[] modelPlus2List = {
        "NDtYPVNeXEQi",
    };
    /**
     * Used in two branches of onResume: last for manufacturerList devices, and alone for
     * manufacturerExcludeList devices whose model is not in modelExcludeList. Both give offsetBase
     * + 3.
     */
    public static final String[] modelPlus3List = {
        "PQoNGxc=",
    };
    /**
     * Manufacturers matching this list skip the second branch and reach the third in onResume.
     */
    public static final String[] manufacturerExcludeList = {
        "Hwg=",
    };
    /**
     * In the third branch, a model matching this list keeps the default offset.
     */
    public static final String[] modelExcludeList = {
        "PyhYKldfVRo=",
    };
    /**
     * Second-branch table, for manufacturers in neither list; a match gives offsetBase - 2.
     */
    public static final String[] modelMinus2List = {
        "PCEwTjAiMDct",
    };
    /**
     * Second-branch table checked after modelMinus2List; a match gives offsetBase + 1.
     */
    public static final String[] modelPlus1List = {
        "PyhYK1FcVQ==",
    };

    public final int offsetBase;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the display on while the meter is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            WindowHelper.setupSystemBars(getWindow());
        }
        getWindow().getDecorView().getBackground().setDither(true);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Prefs
        if (AppPrefs.instance == null) AppPrefs.instance = new AppPrefs(this, 1);
        // AppPrefs is a process-wide singleton created by the first onCreate and reused
        // afterwards.
        prefs = AppPrefs.instance;
        // Restores the user's calibration offset saved under this key.
        calibOffset = prefs.getInt(0, "soundMeterHDPRO.calibrationValue");

        // Surface
        surfaceView = findViewById(R.id.surfaceView);
        surfaceView.setOnTouchListener(new TouchListener(this, 4));

        /* get surface holder */
        surfaceHolder = surfaceView.getHolder();

        /* set this class as callback holder */
        surfaceHolder.addCallback(this);

        // Text Renderer
        textPaint = new Paint();
        // The label font is loaded from the assets folder; Typeface.createFromAsset throws if the
        // file is absent.
        textPaint.setTypeface(Typeface.createFromAsset(getAssets(), "DINLight.ttf"));
        textPaint.setColor(Color.WHITE);
        // Centre alignment makes the x passed to drawText in drawGauge the middle of each label.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        // Decibel Sampler
        soundSampler = new SoundSampler(this);

        // Opaque red fill for the highlight bar behind the current label.
        barPaint = new Paint();
        barPaint.setColor(0xFFB50000);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(true);

        // counter
        final int count = prefs.getInt(0, "soundMeterHDPRO.appRunCounter");
        // Counts every onCreate; onResume shows the more-apps dialog only once this count is above
        // 2.
        prefs.putInt(count + 1, "soundMeterHDPRO.appRunCounter");

        // Reused every frame; drawGauge resets and rebuilds it before drawing the needle.
        needleMatrix = new Matrix();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Cleared so any code that checks this flag stops after the activity is destroyed.
        active = false;

        /* destroy banner */
        if (banner != null)
            IronSource.destroyBanner(banner);
        // Detaches the banner view after IronSource has destroyed it.
        if (bannerContainer != null)
            bannerContainer.removeView(banner);
    }

    /**
     * Draw gauge on canvas.
     *
     * @param canvas Canvas to draw on.
     */
    public final void drawGauge(final Canvas canvas) {
        // fill background with plain color
        canvas.drawColor(0xFF1D1D1D);

        /* get surface dimensions */
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        /* check if layout is prepared */
        if (!layoutReady) {
            /* no, draw placeholder and exit */
            final int cx = width/2;
            final int cy = height/2;
            // ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // down and centres the text on cy.
            canvas.drawText("Loading...", cx, (int) (cy - (textPaint.descent() + textPaint.ascent()) / 2), textPaint);
            return;
        }

        /* move dB scale */
        final int targetY = -(14 - (levelIndex+4) - 1) * labelStep;
        // targetY reduces to -(9 - levelIndex) * labelStep. Label i is drawn at (13 - i) *
        // labelStep plus the offset, so at the target, label levelIndex sits at 4 * labelStep for
        // every level. Each frame moves 20% of the remaining gap and at least 1 px: a gap of 100
        // becomes 80, then 64, while a gap of 3 closes by 1.
        if (scrollOffset > targetY) {
            final int diff = scrollOffset - targetY; /* calculate distance between current offset and the one we wish to reach */
            final int delta = Math.max(1, (int) (0.2 * diff)); /* calculate partial movement to represent easing */

            scrollOffset -= delta;
        } else if (scrollOffset < targetY) {
            final int diff = targetY - scrollOffset; /* calculate distance between current offset and the one we wish to reach */
            final int delta = Math.max(1, (int) (0.2 * diff)); /* calculate partial movement to represent easing */

            scrollOffset += delta;
        }

        // bar background
        canvas.drawRect(0, barY, width, barY+labelStep, barPaint);

        // displacement
        canvas.save();
        canvas.translate(0, scrollOffset);
        int posY = 0;

        // Counts down so the 140 dB label is at the top and 10 dB is at the bottom.
        for (int i = 13; i >= 0; i--) {
            textPaint.getTextBounds(dbLabels[i], 0, dbLabels[i].length(), textBounds);
            // textBounds.top is negative, so the baseline sits just below posY plus the text
            // height, and the top of the glyphs lines up with posY.
            canvas.drawText(dbLabels[i], width/2f, posY - textBounds.top + (int) (textPaint.getFontMetrics().descent), textPaint);
            posY += labelStep;
        }

        // Restores the untranslated canvas so the bitmaps drawn next do not scroll with the
        // labels.
        canvas.restore();

        canvas.drawBitmap(scaleBitmap, null, scaleRect, bitmapPaint);
        canvas.drawBitmap(indicatorPressed ? indicatorPressedBitmap : indicatorBitmap, null, indicatorRect, bitmapPaint);

        // Each frame halves the gap, so a 40-degree gap shrinks to 20, 10 and then 5; the clamps
        // stop the needle from passing the target.
        if (targetAngle > needleAngle) {
            needleAngle += 0.5 * (targetAngle - needleAngle);

            /* prevent overshooting */
            if (needleAngle > targetAngle) {
                needleAngle = targetAngle;
            }
        } else if (targetAngle < needleAngle) {
            needleAngle -= 0.5 * (needleAngle - targetAngle);

            /* prevent overshooting */
            if (needleAngle < targetAngle) {
                needleAngle = targetAngle;
            }
        }

        // The clip path runs from the bottom-left corner to the needle's rotation centre, out
        // along the needle for a length equal to the surface height, and then to the top-left
        // corner, so the gauge bitmap shows only between the left edge and the needle.
        if (drawnAngle != needleAngle) {
            final int x = pivotX + needleWidth / 2;
            final int y = pivotY + needleInset;

            drawnAngle = needleAngle;

            gaugePath.reset();
            gaugePath.moveTo(0, height);
            gaugePath.lineTo(x, y);
            // Subtracting 90 degrees makes angle 0 point straight up. Because screen y grows
            // downward, positive angles turn clockwise toward the right, matching Matrix rotation
            // below.
            gaugePath.lineTo((float) (x + height * Math.cos(Math.toRadians(needleAngle - 90))), (float) (y + height * Math.sin(Math.toRadians(needleAngle - 90))));
            gaugePath.lineTo(0, 0);
        }

        canvas.save();
        canvas.clipPath(gaugePath);
        canvas.drawBitmap(gaugeBitmap, null, gaugeRect, bitmapPaint);
        canvas.restore();

        // The order matters: scale first, then move to the pivot, then rotate about the rotation
        // centre, which is already in surface coordinates.
        needleMatrix.reset();
        needleMatrix.postScale(needleScale, needleScale);
        needleMatrix.postTranslate(pivotX, pivotY);
        needleMatrix.postRotate(needleAngle, pivotX + needleWidth / 2.0f, pivotY + needleInset);
        canvas.drawBitmap(needleBitmap, needleMatrix, bitmapPaint);

        minLabelView.draw(canvas, minText, minLabelX, labelY, Paint.Align.CENTER);
        maxLabelView.draw(canvas, maxText, maxLabelX, labelY, Paint.Align.CENTER);
        // The current-reading label is centred at half the width, shifted right by the scale's
        // left edge.
        currentLabelView.draw(canvas, currentText, width / 2 + scaleRect.left, currentLabelY, Paint.Align.CENTER);

        canvas.drawBitmap(button1Pressed ? button1PressedBitmap : button1Bitmap, null, button1Rect, bitmapPaint);
        canvas.drawBitmap(button2Pressed ? button2PressedBitmap : button2Bitmap, null, button2Rect, bitmapPaint);

        // Posts the prompt only once the run is 45 s old and while no calibration dialog is
        // showing; the flag is cleared first so later frames do not post it again.
        if (rateDialogPending && (System.currentTimeMillis() - startTime > MIN_AFTER_RATING_PROMPT) && (calibDialog == null || !calibDialog.isShowing())) {
            rateDialogPending = false;
            runOnUiThread(new UiRunnable(this, 0));
        }
    }

    @Override
    public final Dialog onCreateDialog(final int id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_CALIBRATE_ID:
                // The views are kept in fields because updateCalibText and the plus and minus
                // handlers update them after the dialog is built.
                final View view = LayoutInflater.from(this).inflate(R.layout.calib_layout, null);
                calibResultText = view.findViewById(R.id.tv_calibratedFunctionValue);
                calibOffsetText = view.findViewById(R.id.tv_calibratedValue);
                calibMinusButton = view.findViewById(R.id.calib_button_minus);
                calibPlusButton = view.findViewById(R.id.calib_button_plus);
                calibOffsetText.setText("" + calibOffset);
                // Needs calibResultText, so it must come after the lookups above.
                updateCalibText();
                builder.setView(view)
                        .setTitle(R.string.menu_calibrate)
                        .setIcon(R.mipmap.ic_launcher_round)
                        .setCancelable(false)
                        .setPositiveButton(R.string.apply, new DialogButtonListener(this, 1))
                        .setNegativeButton(R.string.cancel, new DialogButtonListener(this, 0));

                // showDialog calls onCreateDialog once per ID, so this instance is reused on later
                // shows and onPrepareDialog refreshes it.
                calibDialog = builder.create();
                return calibDialog;
            case DIALOG_RATE_ID:
                final View content = LayoutInflater.from(this).inflate(R.layout.rate_layout, null);

                builder.setTitle(R.string.dialogRate_title)
                        .setIcon(R.mipmap.ic_launcher_round)
                        .setView(content)
                        .setPositiveButton(R.string.ok, new DialogButtonListener(this, 2))
                        .setNegativeButton(R.string.dialogRate_later, null);
                return builder.create();
            case DIALOG_INFO_ID:
                builder.setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher_round)
                        .setMessage(R.string.info)
                        .setPositiveButton(R.string.ok, null);
                return builder.create();
            case DIALOG_MOREAPPS_ID:
                builder.setTitle(R.string.dialog_moreapps_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setMessage(R.string.dialog_moreapps_msg);
                builder.setPositiveButton(R.string.dialog_moreapps_ok, new DialogButtonListener(this, 3));
                builder.setNegativeButton(R.string.dialog_moreapps_no, null);
                return builder.create();
            // Unknown IDs produce no dialog.
            default:
                return null;
        }
    }

    public final void processSamples(final short[] samples) {
        // Restarting the settling delay here means every layout change hides readings for another
        // STABLE_START_DELAY.
        if (!layoutReady) {
            firstSampleTime = -1;
            return;
        }

        if (firstSampleTime == -1) {
            firstSampleTime = System.currentTimeMillis();
        }

        // Each square is at most 32768 * 32768, which still fits in an int, and the running sum is
        // kept in a double.
        double sum = 0.0;
        for (int i = 0; i < samples.length; i++)
            sum += samples[i] * samples[i];
        final double rms = Math.sqrt(sum / samples.length);

        // Exponential moving average of the buffer RMS values, starting from 0.
        smoothedRms = smoothedRms * smoothing + rms * (1.0 - smoothing);

        // refAmplitude * amplitudeScale is about 0.8784. For example, an RMS of 1000 gives 20 *
        // log10(878.4) ≈ 58.87 dBFS, and with offsetDb 6 that is about 64.9 dB. An RMS of 0 gives
        // -infinity, which the clamp below turns into 0.
        final double amplitude = smoothedRms * refAmplitude * amplitudeScale;
        final double dbFs = 20.0 * Math.log10(amplitude);
        final double db = dbFs + offsetDb;
        final double calibrated = db + calibOffset;

        // dbClamped ignores the user offset and feeds currentDb, while calClamped includes it and
        // drives the display, the needle and the scale.
        double dbClamped = db;
        if (dbClamped < 0.0) dbClamped = 0.0; else if (dbClamped > 140.0) dbClamped = 140.0;
        double calClamped = calibrated;
        if (calClamped < 0.0) calClamped = 0.0; else if (calClamped > 140.0) calClamped = 140.0;

        if (System.currentTimeMillis() - firstSampleTime > STABLE_START_DELAY) {
            final int roundedDb = (int) Math.round(calClamped);

            // The text and the needle target change only when the rounded value differs from the
            // last shown one and at least 250 ms have passed since the last change.
            if (roundedDb != lastRoundedDb && System.currentTimeMillis() - lastDbUpdate > DB_REDRAW_THROTTLE) {
                lastDbUpdate = System.currentTimeMillis();
                currentText = "" + roundedDb;

                // For example, 35 dB gives -(angleScale * 35) / 70, half the swing to the left of
                // the 70 dB position, and 105 dB gives half the swing to the right.
                targetAngle = -((angleScale * (70 - roundedDb)) / 70.0f);

                // prevent animating from initial position on first measurement
                if (needleAngle == Float.MIN_VALUE) {
                    needleAngle = targetAngle;
                }
                lastRoundedDb = roundedDb;
            }

            currentDb = (int) Math.round(dbClamped);

            if (System.currentTimeMillis() - lastSlowUpdate > SLOW_UPDATE_THROTTLE) {
                // Readings of 0, and the starting value -1, are never taken as the minimum, so
                // silence clamped to 0 leaves the minimum label unchanged.
                if (minDb > lastRoundedDb && lastRoundedDb > 0 && System.currentTimeMillis() - lastMinUpdate > LABEL_THROTTLE) {
                    lastMinUpdate = System.currentTimeMillis();
                    minDb = lastRoundedDb;
                    minText = "" + lastRoundedDb;
                }

                if (maxDb < lastRoundedDb && System.currentTimeMillis() - lastMaxUpdate > LABEL_THROTTLE) {
                    lastMaxUpdate = System.currentTimeMillis();
                    maxDb = lastRoundedDb;
                    maxText = "" + lastRoundedDb;
                }
            }

            // Picks the nearest label, with exact halves rounding down: 47 dB gives 4 - 1 + 1 = 4
            // (the 50 dB label), 45 dB gives 3 (the 40 dB label), 3 dB gives -1, which is clamped
            // to 0, and 140 dB gives 13.
            final int idx = (int) (calClamped / 10.0) - 1 + (((calClamped % 10.0) > 5.0) ? 1 : 0);

            levelIndex = Math.min(Math.max(0, idx), 13);

            // Runs on the sampler thread; updateCalibText posts the change to the UI thread
            // itself.
            if (calibDialog != null && calibDialog.isShowing() && System.currentTimeMillis() - lastDialogUpdate > DIALOG_REFRESH_INTERVAL) {
                lastDialogUpdate = System.currentTimeMillis();
                updateCalibText();
            }
        }
    }

    public final void updateCalibText() {
        // For example, currentDb 60 with offset -5 yields 55 and the text "60 - 5 = 55dB"; the
        // result is clamped to 0..140 like the readings.
        int result = currentDb + calibOffset;
        if (result < 0) result = 0; else if (result > 140) result = 140;

        // Views may only be changed on the main thread, so other threads hand the result to a
        // CalibTextUpdater on the UI thread instead.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            calibResultText.setText("" + currentDb + (calibOffset >= 0 ? " + " + calibOffset : " - " + Math.abs(calibOffset)) + " = " + result + "dB");
        else
            runOnUiThread(new CalibTextUpdater(this, result, 1));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The running flag stops a second sampler thread from starting if onStart runs again
        // without a stop in between.
        if (!soundSampler.running) {
            soundSampler.running = true;
            soundSampler.thread = new Thread(soundSampler);
            soundSampler.thread.start();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Clears the flag so the sampler loop can end, interrupts any wait, then blocks for at
        // most 500 ms; the reference is dropped either way, and the cleared flag lets onStart
        // start a new thread.
        if (soundSampler.thread != null) {
            soundSampler.running = false;
            try {
                soundSampler.thread.interrupt();
            } catch (Exception e) {
            }
            try {
                soundSampler.thread.join(500);
            } catch (InterruptedException e) {
            }
        }
        soundSampler.thread = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        IronSource.onPause(this);

        // Cancels any queued run so the task does not fire while the activity is paused.
        if (refreshTask != null) {
            if (refreshTask.handler != null) {
                refreshTask.handler.removeCallbacks(refreshTask.task);
            }
            refreshTask.handler = null;
            refreshTask.resumed = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        IronSource.onResume(this);

        if (refreshTask != null) {
            if (refreshTask.state == 4) {
                if (refreshTask.pending) {
                    refreshTask.pending = false;
                    refreshTask.fire();
                } else {
                    refreshTask.schedule();
                }
            }
            refreshTask.resumed = true;
        }

        // The manufacturer is lowercased but the model is used as reported, so encoded entries
        // must match those exact forms.
        final String manufacturer = Build.MANUFACTURER.toLowerCase();
        final String model = Build.MODEL;

        final StringBuilder keyBuilder = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            keyBuilder.append((char) keyChars[i]);
        }
        final String key = keyBuilder.toString();

        // Device-specific offset added to every reading in processSamples. The first table in each
        // branch that matches wins.
        // The constructor sets offsetBase to 10. The default offset is therefore 6, and the device
        // tables give 15, 17, 7, 9, 12 or 13 in the first branch, 8 or 11 in the second and 13 in
        // the third.
        int offset = offsetBase - 4;
        if (matchesEncodedAny(manufacturer, key, manufacturerList)) {
            if (matchesEncodedAny(model, key, modelPlus5List)) {
                offset = offsetBase + 5;
            } else if (matchesEncodedAny(model, key, modelPlus7List)) {
                offset = offsetBase + 7;
            } else if (matchesEncodedAny(model, key, modelMinus3List)) {
                offset = offsetBase - 3;
            } else if (matchesEncodedAny(model, key, modelMinus1List)) {
                offset = offsetBase - 1;
            } else if (matchesEncodedAny(model, key, modelPlus2List)) {
                offset = offsetBase + 2;
            } else if (matchesEncodedAny(model, key, modelPlus3List)) {
                offset = offsetBase + 3;
            }
        } else if (!matchesEncodedAny(manufacturer, key, manufacturerExcludeList)) {
            if (matchesEncodedAny(model, key, modelMinus2List)) {
                offset = offsetBase - 2;
            } else if (matchesEncodedAny(model, key, modelPlus1List)) {
                offset = offsetBase + 1;
            }
        } else if (!matchesEncodedAny(model, key, modelExcludeList)) {
            if (matchesEncodedAny(model, key, modelPlus3List)) {
                offset = offsetBase + 3;
            }
        }

        offsetDb = offset;
        // Restarts the 45 s rating-prompt timer on every resume.
        startTime = System.currentTimeMillis();
        rateDialogPending = !prefs.preferences.getBoolean("soundMeterHDPRO.wasRated", false);

        // other games
        if (prefs.getInt(0, "soundMeterHDPRO.appRunCounter") > 2) {
            // Shown at most once per 48 hours, and only once the run counter is above 2; the new
            // time is stored before the dialog opens.
            final long now = System.currentTimeMillis();
            final SharedPreferences preferences = prefs.preferences;
            long lastShown;
            // Both branches read the same key with the same default, so the mode does not change
            // the result.
            switch (prefs.mode) {
                case 0:
                    lastShown = preferences.getLong("soundMeterHDPRO.otherGamesLastTime", 0L);
                    break;
                default:
                    lastShown = preferences.getLong("soundMeterHDPRO.otherGamesLastTime", 0L);
                    break;
            }
            if (now - lastShown > OTHER_GAMES_COOLDOWN_MS) {
                prefs.putLong("soundMeterHDPRO.otherGamesLastTime", System.currentTimeMillis());
                showDialog(DIALOG_MOREAPPS_ID);
            }
        }
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before every show, so the calibration dialog displays the current reading and
        // offset even though it is built only once.
        switch (id) {
            case DIALOG_CALIBRATE_ID:
                updateCalibText();
                calibOffsetText.setText("" + calibOffset);
                break;
        }
    }

    // SurfaceHolder.Callback

    @Override
    public final void surfaceCreated(final SurfaceHolder holder) {
        // Set outside the lock so it changes even while another thread holds renderLock.
        surfaceLost = false;

        synchronized (renderLock) {
            /* if surface render thread doesn't exist, create it */
            if (renderThread == null) {
                // On API 23 and later the thread is not created here; a UiRunnable is posted 250
                // ms later on this thread's looper.
                if (Build.VERSION.SDK_INT >= 23) {
                    /* start the render thread after a short delay */
                    (new Handler()).postDelayed(new UiRunnable(this, 1), 250);
                } else {
                    renderThread = new RenderThread(this);

                    // surfaceReady is set before start so the new thread sees the surface as ready
                    // from its first frame.
                    surfaceReady = true;
                    renderThread.start();
                }
            }
        }
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        synchronized (renderLock) {
            /* check if surfaces are created and laid out */
            if ((width > 0) && (height > 0)) {
                /* check if surface size changed */
                if ((surfaceWidth != width) || (surfaceHeight != height)) {
                    // Relayout runs only when the size actually changes; repeated callbacks with
                    // the same size do nothing.
                    surfaceWidth = width;
                    surfaceHeight = height;
                    // Until the new layout finishes, drawGauge draws only the placeholder and
                    // processSamples ignores buffers.
                    layoutReady = false;
                    /* reinitialize layout */
                    new Thread(new SurfaceRenderer(this, surfaceWidth, surfaceHeight, 0)).start();
                }
            }
        }
    }

    @Override
    public final void surfaceDestroyed(final SurfaceHolder holder) {
        // Set before taking the lock so code that checks this flag sees the loss before teardown
        // finishes.
        surfaceLost = true;

        synchronized (renderLock) {
            /* if exists, destroy render thread */
            if (renderThread != null) {
                /* clear running flag to allow render thread to exit */
                renderThread.running = false;

                /* interrupt render thread if waiting */
                try {
                    renderThread.interrupt();
                } catch (Exception e) {
                }

                try {
                    /* wait for render thread to exit */
                    renderThread.join(100);
                } catch (final InterruptedException e) {
                }
            }

            /* clear surface states */
            surfaceReady = false;
            layoutReady = false;

            /* reset values */
            renderThread = null;
            // -1 cannot match a real size, so the next surfaceChanged always starts a new layout.
            surfaceHeight = -1;
            surfaceWidth = -1;
        }
    }

    public void onClickCalibMinus(View view) {
        // The button is disabled only on the press that would reach -31, so at -30 it stays
        // enabled until pressed once more; any press re-enables plus.
        calibOffset--;
        if (calibOffset < -30) {
            calibOffset = -30;
            calibMinusButton.setEnabled(false);
        } else if (!calibMinusButton.isEnabled()) {
            calibMinusButton.setEnabled(true);
        }

        if (!calibPlusButton.isEnabled()) {
            calibPlusButton.setEnabled(true);
        }

        calibOffsetText.setText("" + calibOffset);
        updateCalibText();
    }



    /**
     * Mirrors the minus handler: plus is disabled only on the press that would reach 31, and any
     * press re-enables minus.
     */
    public void onClickCalibPlus(View view) {
        calibOffset++;
        if (calibOffset > 30) {
            calibOffset = 30;
            calibPlusButton.setEnabled(false);
        } else if (!calibPlusButton.isEnabled()) {
            calibPlusButton.setEnabled(true);
        }

        if (!calibMinusButton.isEnabled()) {
            calibMinusButton.setEnabled(true);
        }

        calibOffsetText.setText("" + calibOffset);
        updateCalibText();
    }

}
