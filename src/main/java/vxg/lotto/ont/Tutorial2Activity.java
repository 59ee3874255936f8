/*
 * Runs a live OpenCV camera preview that feeds every frame to native scanner functions, then turns
 * the scanner's "KEY:value;" result string into status text, stored preview frames and navigation
 * to the ticket history screen. The static opencv_load sets up the data directories, asset files,
 * OpenCV and the native libraries once per process, and onCreate calls it before any native
 * scanner method. onCameraFrame runs off the main thread, so it writes shared fields (status
 * strings, mResult, bmp, displayProcessingView). It then posts MSG_APP_DRAW to
 * MainActivityHandler, which applies those fields to the views on the main thread and asks
 * TicketProcessView to redraw. TicketProcessView reads frame size, the last result, the frame
 * count and the bitmap through the ICameraFragment getters. mStoredFrames must be allocated by
 * onCameraViewStarted before onCameraFrame indexes it.
 */
package vxg.lotto.ont;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import vxg.lotto.ont.activities.TicketsHistoryActivity;
import vxg.lotto.ont.data.Draw;
import vxg.lotto.ont.fragments.ICameraFragment;
import vxg.lotto.ont.library.R;
import vxg.lotto.ont.utils.SafeInteger;
import vxg.lotto.ont.utils.SystemUtils;

/**
 * Receives camera frames as a CvCameraViewListener2 and exposes scan state to TicketProcessView
 * through ICameraFragment, since onInitUI registers this activity in both roles.
 */
public class Tutorial2Activity extends AppCompatActivity implements CvCameraViewListener2, ICameraFragment {
    private static final String TAG                 = "OCVSample::Activity";
    private static final boolean calLot				= false;

    /**
     * Number of cloned RGBA frames kept in mStoredFrames, so the scanner's FRAMES index is valid
     * from 0 to 14.
     */
    public static final int     FRAMES_TO_STORE     = 15;
    private static final int    MIN_FRAME_WIDTH     = 240;
    private static final int    MIN_FRAME_HEIGHT    = 240;
    /**
     * Only the two MAX values are used, passed to setMaxFrameSize in onCreate to cap the preview
     * at 960x540.
     */
    private static final int    MAX_FRAME_WIDTH     = 960;
    private static final int    MAX_FRAME_HEIGHT    = 540;

    public static final boolean DEBUG_MODE          = false;
    public static final int     VIBRATOR_TIME       = 500;

    public static final String  lang                = "eng";
    /**
     * Ends in a slash because copyFileFromAssets appends relative asset paths to it directly, e.g.
     * DATA_PATH + "tessdata/eng.traineddata".
     */
    public static final String  DATA_PATH           = Environment.getExternalStorageDirectory().toString() + "/Lotto/";
    /**
     * Process-wide and set to true only after OpenCV and all three native libraries load, so a
     * failed attempt leaves it false and a later call retries.
     */
    public static       boolean is_opencv_loaded    = false;

    /**
     * Carried in Message.arg1, not Message.what, because MainActivityHandler switches on arg1.
     */
    public static final int     MSG_APP_DRAW        = 1234;

    private static final boolean testAd         = false;
    private InterstitialAd mInterstitialAd;  // Interstitial Ad
    private String deviceId;
    private AdRequest adRequest;
    /**
     * Starts true, but onCreate ANDs it with LottoHelper.isDemo, so ads appear only in the demo
     * build.
     */
    private boolean enableAds = true;

    /**
     * Native methods resolve only after opencv_load has loaded the native libraries.
     * ScannerProcessFrame returns a string of "KEY:value;" pairs that parseResult reads; count is
     * the 1-based frame counter.
     */
    public native String ScannerProcessFrame(long matAddrGr, long matAddrRgba, int count);
    public native void   ScannerInit(String country);
    public native void   ScannerReset();

    /**
     * Latest stored frame rendered as a bitmap, written on the camera thread and handed out by
     * getBitmap; null until the first frame is rendered.
     */
    public              Bitmap  bmp             = null;

    private CameraBridgeViewBase mOpenCvCameraView;

    private String msg;
    private double scanning_time;

    /**
     * Copies one asset to targetLocation + sourceLocation, building the path by concatenation. It
     * does not create parent directories, which is why opencv_load makes them first.
     */
    public static void copyFileFromAssets(Context appContext, String targetLocation, String sourceLocation) {
        boolean do_copy = true;
        File outFile = new File(targetLocation + sourceLocation);
        if (outFile.exists())
            do_copy = false;

        // An existing target file is left as is, so repeated calls copy only files not yet on
        // storage.
        if (do_copy) {
            AssetManager assetManager = appContext.getAssets();
            try (InputStream in = assetManager.open(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation + sourceLocation)) {

                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // bytes actually read.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                Log.v(TAG, "Copied " + sourceLocation);

            } catch (IOException e) {
                // The failure is logged and swallowed, so callers get no signal and continue with
                // the next file.
                Log.e(TAG, "Was unable to copy " + sourceLocation + e.toString());
            }
        }
    }

    /**
     * Synchronized so only one thread runs the setup. Steps run in order: CPU check, directories,
     * asset copies, OpenCV init, native libraries. It returns false on the CPU or directory
     * failure, or when OpenCV fails to start.
     */
    public static synchronized boolean opencv_load(Context appContext) {


        if(!is_opencv_loaded) {
            SystemUtils.getCPUInfo();
            // ARMv7 without NEON is rejected: the non-cancelable dialog's only button ends the
            // process, and false is returned at once.
            if (SystemUtils.cpu == SystemUtils.PlayerHardwareInfoCPU.ARMV7 && SystemUtils.cpucaps != SystemUtils.PlayerHardwareInfoCPUCapabilities.Neon) {
                Log.e(TAG, "OpenCV init error!");
                String smessage = "OpenCV init error! CPU NON NEON does not supported";
                // Built from the caller's Context, which onCreate passes as the activity, so a
                // dialog window can be shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(smessage);
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        System.exit(0);
                    }
                });
                builder.show();
                return false;
            }
            // mkdirs creates missing parents anyway, so listing the parents first only adds log
            // lines for each level.
            String[] paths = new String[] { DATA_PATH, DATA_PATH + "tessdata/", DATA_PATH + "tessdata/configs/" };

            for (String path : paths) {
                File dir = new File(path);
                if (!dir.exists()) {
                    // mkdirs returns false when the directory appeared meanwhile, so isDirectory
                    // treats an already existing directory as success.
                    if (!dir.mkdirs() && !dir.isDirectory()) {
                        Log.v(TAG, "ERROR: Creation of directory " + path + " on sdcard failed");
                        return false;
                    }
                    Log.v(TAG, "Created directory " + path + " on sdcard");
                }
            }

            // Each destination mirrors the asset path under DATA_PATH, which is why the tessdata
            // and configs subdirectories had to exist.
            copyFileFromAssets(appContext, DATA_PATH, "tessdata/eng.traineddata");
            copyFileFromAssets(appContext, DATA_PATH, "tessdata/eng.user-words");
            copyFileFromAssets(appContext, DATA_PATH, "tessdata/eng.user-words-2");
            copyFileFromAssets(appContext, DATA_PATH, "tessdata/configs/myconfig6");
            copyFileFromAssets(appContext, DATA_PATH, "tessdata/configs/myconfig7");

            // The logo assets go straight into DATA_PATH with no subdirectory.
            copyFileFromAssets(appContext, DATA_PATH, "logo0");
            copyFileFromAssets(appContext, DATA_PATH, "logo1");
            copyFileFromAssets(appContext, DATA_PATH, "logo3");
            copyFileFromAssets(appContext, DATA_PATH, "logo4");
            copyFileFromAssets(appContext, DATA_PATH, "logo5");
            copyFileFromAssets(appContext, DATA_PATH, "logo6");

            // initDebug loads the OpenCV library packaged with the app instead of going through a
            // separate manager app.
            if (!OpenCVLoader.initDebug()) {
                // Handle initialization error
                Log.e(TAG, "OpenCV init error!");
                String smessage = "OpenCV init error!";
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setMessage(smessage);
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        System.exit(0);
                    }
                });
                builder.show();
            } else {
                // Loaded only when OpenCV started. The flag is set after all three succeed, so the
                // native scanner methods are usable once this returns true.
                System.loadLibrary("lept");
                System.loadLibrary("tess");
                System.loadLibrary("mixed_sample");
                Log.i(TAG, "OpenCV Loaded!");
                is_opencv_loaded = true;
            }
        }

        // After a success, later calls skip all setup and return true at once.
        return is_opencv_loaded;
    }

    public Tutorial2Activity() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before the opencv_load check, so initAd and every ad branch see the final
        // value.
        enableAds = LottoHelper.isDemo(this) && enableAds;

        Log.i(TAG, "=>onCreate");

        // On failure super.onCreate still runs before finish, since an activity that skips it
        // throws. mOpenCvCameraView stays null on this path.
        if(!opencv_load(this)) {
            Log.i(TAG, "<=onCreate FAILED");
            super.onCreate(savedInstanceState);
            finish();
        }else {
            // The same scanner region choice is repeated in onResume, so the scanner is
            // re-initialised every time the activity returns to the front.
            if(LottoHelper.isCalottoApp(this))
                ScannerInit("CAL");
            else ScannerInit(LottoHelper.getRegionTag(this));
            // onCameraFrame increments before use, so the first frame passes count 1.
            mFrameCount = 0;
            super.onCreate(savedInstanceState);

            // Keeps the display on while the camera is scanning.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Created on the main thread, so draw messages posted from the camera thread are
            // handled on the UI thread.
            handler_msg = new MainActivityHandler();
            if (LottoHelper.isCalottoApp(this))
                setContentView(R.layout.tutorial2_surface_view_calotto);
            else
                setContentView(R.layout.tutorial2_surface_view);

            // These views must be found before setOnCancelButtonClick and
            // setOnFeedbackButtonClick, which attach listeners to them.
            statusView4 = (TextView) findViewById(R.id.status_text4);
            arrow = (ImageView) findViewById(R.id.big_arrow);
            historyButtonLayout = (LinearLayout) findViewById(R.id.history_layout);
            helpButtonLayout = (LinearLayout) findViewById(R.id.help_layout);
            cancelButtonLayout = (LinearLayout) findViewById(R.id.cancel_layout);
            feedbackButtonLayout = (LinearLayout) findViewById(R.id.feedback_layout);

            setOnCancelButtonClick();
            setOnFeedbackButtonClick();

            initHintAndStatusMessage();

            mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.tutorial2_activity_surface_view);
            mOpenCvCameraView.setMaxFrameSize(MAX_FRAME_WIDTH, MAX_FRAME_HEIGHT);
            is_status_recording = false;
            // Baseline for the 2000 ms periodic refocus check at the end of onCameraFrame.
            time_auto_focus = SystemClock.elapsedRealtime();

            // Registers this activity with TicketProcessView and as the camera listener; frames
            // start once onResume enables the view.
            onInitUI();
            // Sets msg_status4 to a non-null string before any draw message, because
            // MainActivityHandler calls equals on it.
            resetStatusView();
            if (enableAds) initAd();

            // With a loaded ad and history ads allowed, the ad shows and the history screen opens
            // in onAdClosed, which also requests the next ad. Otherwise the scanner is reset and
            // history opens at once.
            findViewById(R.id.history_layout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (enableAds && LottoHelper.isShowAdOnHistory(Tutorial2Activity.this) && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                requestNewInterstitial();
                                Intent intent = new Intent(Tutorial2Activity.this, TicketsHistoryActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else {
                        ScannerReset();
                        Intent intent = new Intent(Tutorial2Activity.this, TicketsHistoryActivity.class);
                        startActivity(intent);
                    }
                }
            });

            // LottoHelper may return null, meaning there is no startup dialog to show.
            AlertDialog.Builder builder = LottoHelper.getAlertDialog(this);
            if (builder != null)
                builder.show();

            mMainContainer = findViewById(R.id.main);
            mAnimationContainer = findViewById(R.id.animation_waiting_container);
            ImageView animationWaiting = (ImageView) findViewById(R.id.animation_waiting);
            // The drawable must be an AnimationDrawable or the cast throws. It is started once
            // here, and onCameraFrame only swaps the containers' visibility later.
            AnimationDrawable animationDrawable = (AnimationDrawable) animationWaiting.getDrawable();
            animationDrawable.start();
        }
    }

    private              View    mAnimationContainer;
    private              View    mMainContainer;
    protected            boolean is_status_recording = false;
    private              long    time_auto_focus = 0;
    /**
     * Places the hint, logo frame, logo and arrow in sixteenths of the screen. For a 1080x1920
     * screen the standard layout gives frame left 151, top 256, right 456, bottom 824, so the
     * frame is 305x568.
     */
    private void initHintAndStatusMessage () {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;
        int displayHeight = size.y;
        // Mixes float and int arithmetic: displayHeight*5/16 is integer division. For height 1920
        // that is 240 + 600 - 16 = 824.
        int hintStartLeft = (int) (displayWidth * 2f/16 + 2*16);
        int hintStartTop = (int) (displayHeight * 2f/16 + displayHeight*5/16 - 16);

        moveStatusTextView(hintStartLeft);
        initHint(hintStartLeft, hintStartTop);

        int logoStartLeft;
        int logoStartTop;
        int logoRight;
        int logoBottom;

        // The calotto layout uses a wider, taller frame. For 1080x1920 it gives left 270, top 136,
        // right 810, bottom 944.
        if (LottoHelper.isCalottoApp(this)) {
            logoStartLeft = displayWidth*4/16;
            logoStartTop = 16 + displayHeight*1/16;
            logoRight = (int) (displayWidth*12f/16);
            logoBottom = 16 + (int) (displayHeight*1f/16 + displayHeight*7/16 - 2*16);
        } else {
            logoStartLeft = displayWidth*2/16+16;
            logoStartTop = displayHeight*2/16+16;
            logoRight = (int) (16 + displayWidth*2f/16 + displayWidth*5/16 - 2*16);
            logoBottom = (int) (16 + displayHeight*2f/16 + displayHeight*5/16 - 2*16);
        }

        ImageView target = (ImageView) findViewById(R.id.logo_target_image);
        // Copying into MarginLayoutParams keeps the original width and height. Wrapping that in
        // RelativeLayout params turns the margins into an offset from the parent's top-left.
        ViewGroup.MarginLayoutParams mlparams = new ViewGroup.MarginLayoutParams(target.getLayoutParams());
        mlparams.setMargins(logoStartLeft, logoStartTop, 0, 0);

        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(mlparams);
        target.setLayoutParams(lparams);
        // getLayoutParams returns the params just set, so these sizes overwrite the copied ones.
        target.getLayoutParams().height = logoBottom - logoStartTop;
        target.getLayoutParams().width = logoRight - logoStartLeft;

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Converts dp to px with rounding: 20dp at density 3.0 is (int) 60.5 = 60. logoInset is
        // reused for 23dp (69 px) on the width, so a 305x568 frame gives a 236x508 logo.
        int logoInset = (int) (20 * displaymetrics.density + 0.5);
        ImageView logo = (ImageView) findViewById(R.id.logo_image);
        logo.getLayoutParams().height = logoBottom - logoStartTop - logoInset;
        logoInset = (int) (23 * displaymetrics.density + 0.5);
        logo.getLayoutParams().width = logoRight - logoStartLeft - logoInset;
        int padding = (int) (9 * displaymetrics.density + 0.5);
        ViewGroup.MarginLayoutParams mlparams2 = new ViewGroup.MarginLayoutParams(logo.getLayoutParams());
        mlparams2.setMargins(logoStartLeft + padding, logoStartTop + padding, 0, 0);

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(mlparams2);
        logo.setLayoutParams(lParams);

        // Centres a 35dp arrow under the frame. At density 3.0 the half width is 105/2 = 52, so
        // with frame left 151 and half width 152 the arrow sits at left 251, top 824.
        int arrowHalfWidth = (int) (35 * displaymetrics.density + 0.5) / 2;
        int frameHalfWidth = (logoRight - logoStartLeft) / 2;

        ImageView arrow = (ImageView) findViewById(R.id.big_arrow);
        ViewGroup.MarginLayoutParams mlparams3 = new ViewGroup.MarginLayoutParams(arrow.getLayoutParams());
        mlparams3.setMargins(logoStartLeft + frameHalfWidth - arrowHalfWidth, logoBottom, 0, 0);

        RelativeLayout.LayoutParams llparams = new RelativeLayout.LayoutParams(mlparams3);
        arrow.setLayoutParams(llparams);

        RESCAN_TICKET_MESSAGE = getResources().getString(R.string.ca_rescan_ticket);
    }

    /**
     * Creates the hint TextView at the given margins with 18sp text, wrapping its content.
     * onDrawMessage later toggles its visibility, so it must exist before the first draw message.
     */
    protected void initHint(int hintStartLeft, int hintStartTop){
        hint = new TextView(this);
        String hintText = getResources().getString(R.string.ca_hint_textview);
        hint.setText(hintText);
        hint.setTextSize(18);
        hint.setTextColor(getResources().getColor(R.color.ca_text_color));
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.setMargins(hintStartLeft, hintStartTop, 0, 0);
        hint.setLayoutParams(p);
    }
    /**
     * Status strings written on the camera thread. The handler shows only msg_status4, using the
     * hint text instead when it is empty or the READY message.
     */
    String msg_status1;
    String msg_status2;
    String msg_status3;
    String msg_status4;
    TextView statusView4;
    ImageView arrow;
    TextView hint;

    LinearLayout historyButtonLayout;
    LinearLayout helpButtonLayout;
    LinearLayout cancelButtonLayout;
    LinearLayout feedbackButtonLayout;

    private String RESCAN_TICKET_MESSAGE;

    private void moveStatusTextView(int hintStartLeft) {}
    /**
     * Protected so subclasses can route the TicketProcessView and camera callbacks to other
     * objects.
     */
    protected void onInitUI() {
        setTicketProcessView(this);
        setCameraViewListener(this);
    }

    /**
     * Gives TicketProcessView this activity as its ICameraFragment, so it can pull frame size,
     * result, count and bitmap.
     */
    protected void setTicketProcessView(ICameraFragment activity) {
        ((TicketProcessView) findViewById(R.id.ticket_process_view)).setActivity(activity);
    }

    protected void setCameraViewListener(CvCameraViewListener2 listener) {
        mOpenCvCameraView.setCvCameraViewListener(listener);
    }

    /**
     * Sets the status strings to their defaults and clears the recording flag, which re-enables
     * the periodic refocus.
     */
    private void resetStatusView() {
        msg_status1 = getString(R.string.msg_default_status1);
        msg_status4 = getString(R.string.ca_hint_textview);
        msg_status3 = getString(R.string.msg_default_status3);
        is_status_recording = false;
    }

    /**
     * Slot index from the scanner's FRAMES field; it chooses which stored frame is written or
     * rendered.
     */
    public              int     mCur = 0;
    /**
     * Reset in onCreate and incremented once per camera frame; it drives the blinking status text.
     */
    public              int     mFrameCount;
    /**
     * Both frame sizes stay 0 until onCameraViewStarted, and getFrameWidth/getFrameHeight return
     * these values.
     */
    public              int     mFrameWidth  = 0;
    public              int     mFrameHeight = 0;
    /**
     * Null until onCameraViewStarted fills it with FRAMES_TO_STORE Mats.
     */
    private             Mat[]   mStoredFrames;
    private             int     reset = 0;


    private             MenuItem                mItemPreviewRGBA;
    private             MenuItem                mItemPreviewGray;

    /**
     * Releases the camera while paused. The null check covers the onCreate failure path.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    /**
     * After finish() inside onCreate the platform skips onResume, so mOpenCvCameraView is set
     * whenever this runs.
     */
    public void onResume() {
        super.onResume();
        mOpenCvCameraView.enableView();
        if(LottoHelper.isCalottoApp(this))
            ScannerInit("CAL");
        else ScannerInit(LottoHelper.getRegionTag(this));
    }

    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    /**
     * Runs before the first frame. It allocates 15 four-channel 8-bit Mats of the preview size,
     * records that size, and sends one draw message so the UI refreshes before frames arrive.
     */
    public void onCameraViewStarted(int width, int height) {
        Log.i(TAG, "=>onCameraViewStarted width=" + width + " height=" + height);
        // Reallocated on each camera start, so a restart after onPause gets fresh slots sized to
        // the new resolution.
        mStoredFrames = new Mat[FRAMES_TO_STORE];
        for (int i = 0; i != FRAMES_TO_STORE; i++) {
            mStoredFrames[i] = new Mat(height, width, CvType.CV_8UC4);
        }
        mFrameWidth  = width;
        mFrameHeight = height;

        // obtainMessage reuses a pooled Message. arg1 alone selects the draw case, so obj is left
        // unset here.
        Message msg = handler_msg.obtainMessage();

        msg.arg1 = MSG_APP_DRAW;

        handler_msg.sendMessage(msg);
    }

    public void onCameraViewStopped() {
        Log.i(TAG, "=>onCameraViewStopped");
    }

    /**
     * Last raw scanner string, written per frame and returned by getCameraResult.
     */
    String  mResult         = "";

    MainActivityHandler handler_msg = null;
    /**
     * Set on the first PROC frame and cleared on any other mode, so the device vibrates once per
     * processing run.
     */
    boolean isVibrate = false;

    /**
     * Returns the text between "key:" and the next ';', or an empty string if the key or the
     * closing ';' is missing. Only the first occurrence counts.
     */
    public String parseResult(String result,String key){
        String value = "";
        String key_entry = key.concat(":");
        // For "MODE:SCAN;SCANNER:READY;" and key SCANNER, "SCANNER:" is found at index 10, the
        // value starts at 18, the ';' is at 23, and "READY" is returned.
        int key_start = result.indexOf(key_entry);
        if( key_start != -1 ){
            key_start += key_entry.length();
            int key_end   = result.indexOf(";",key_start);
            if(key_end    != -1){
                value = result.substring(key_start,key_end);
                return value;
            }
        }

        return value;
    }

    /**
     * Runs for each preview frame on the camera thread. It drives UI changes through runOnUiThread
     * and the handler rather than touching views directly.
     */
    @Override
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        String result = "";
        boolean is_ticket_recognised = false;
        mFrameCount ++;

        // Passes the native addresses of the gray and RGBA Mats, so the native code works on the
        // frame buffers without copying them into Java.
        result = ScannerProcessFrame(inputFrame.gray().getNativeObjAddr(), inputFrame.rgba().getNativeObjAddr(), mFrameCount);

        Log.i(TAG,"Result: "+result);
        mResult = result;

        // IDLE and SCAN share the status logic: the SCANNER value sets the messages, a BAD_LOGO
        // state can override them, and RECO_DONE starts navigation.
        if( parseResult(result,"MODE").equals("IDLE") ||
            parseResult(result,"MODE").equals("SCAN")){
            // MOTION and READY each pick a message pair; any other SCANNER value blanks both
            // strings.
            if( parseResult(mResult,"SCANNER").equals("MOTION") ) {
                msg_status1 = getString(R.string.status_message_1);
                msg_status4 = getString(R.string.status_message_2);
            }else if( parseResult(mResult,"SCANNER").equals("READY") ) {
                msg_status4 = msg_status1 = getString(R.string.status_message_3);
                // Leaving recording re-enables the 2000 ms periodic refocus below.
                is_status_recording = false;
                Log.v(TAG, "=is_status_recording=" + is_status_recording);
            }else{
                msg_status1 =  "";
                msg_status4 = "";
            }

            // An unknown LOGO value keeps the messages chosen from SCANNER.
            if( parseResult(result,"STATE").equals("BAD_LOGO")   ) {
                String logo = parseResult(result,"LOGO");
                Log.i(TAG,"logoState: "+ logo);

                if(logo.equals("LOGO_FAR")){
                    msg_status1 = getString(R.string.status_message_4);
                    msg_status4 = getString(R.string.status_message_5);

                }else if(logo.equals("LOGO_CLOSE")) {
                    msg_status1 = getString(R.string.status_message_6);
                    msg_status4 = getString(R.string.status_message_7);

                }else if(logo.equals("LOGO_ANGLE")){
                    msg_status4 = msg_status1 = getString(R.string.status_message_8);
                }
            }

            // TYPE codes map to Draw constants; an unknown TYPE leaves lotto_type at 0 and still
            // passes it to the history screen.
            if( parseResult(result,"STATE").equals("RECO_DONE") ) {
                int lotto_type = 0;
                if(parseResult(result,"TYPE").equals("6_49")){
                    lotto_type = Draw.TYPE_LOTTO_649;
                }else if (parseResult(result,"TYPE").equals("O_49")){
                    lotto_type = Draw.TYPE_ONTARIO_49;
                }else if (parseResult(result,"TYPE").equals("MAX")){
                    lotto_type = Draw.TYPE_LOTTO_MAX;
                }else if (parseResult(result,"TYPE").equals("POW")){
                    lotto_type = Draw.TYPE_POWERBALL;
                }else if (parseResult(result,"TYPE").equals("MEG")) {
                    lotto_type = Draw.TYPE_MEGAMILLION;
                }

                // The next draw message restores the history, help and feedback buttons and hides
                // cancel.
                displayProcessingView = false; /*To turn on History Icons*/

                String numbersStr = parseResult(result,"NUMBERS");

                // With no NUMBERS value the result is only logged and no screen opens.
                if( numbersStr.isEmpty() ){
                    Log.e("LottoD", "LottoD. No numbers received");
                }else{
                    is_ticket_recognised = true;
                    final int lotto_type_f = lotto_type;
                    final String res_date = parseResult(result,"DATE");
                    // Starting an activity and showing an ad must happen on the main thread, so
                    // both are posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The ad path defers reset and navigation to onAdClosed. Both paths
                            // pass type, date and numbers extras to TicketsHistoryActivity.
                            if (enableAds && LottoHelper.isShowAdOnHistory(Tutorial2Activity.this) && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                                mInterstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed() {
                                        ScannerReset();
                                        Intent intent = new Intent(Tutorial2Activity.this, TicketsHistoryActivity.class);
                                        intent.putExtra(TicketsHistoryActivity.TICKET_TYPE_KEY, lotto_type_f);
                                        intent.putExtra(TicketsHistoryActivity.TICKET_DATE_KEY, res_date);
                                        intent.putExtra(TicketsHistoryActivity.TICKET_NUMBERS_KEY, numbersStr);
                                        startActivity(intent);
                                    }
                                });
                            }else {
                                ScannerReset();
                                Intent intent = new Intent(Tutorial2Activity.this, TicketsHistoryActivity.class);
                                intent.putExtra(TicketsHistoryActivity.TICKET_TYPE_KEY, lotto_type_f);
                                intent.putExtra(TicketsHistoryActivity.TICKET_DATE_KEY, res_date);
                                intent.putExtra(TicketsHistoryActivity.TICKET_NUMBERS_KEY, numbersStr);
                                startActivity(intent);
                            }
                        }
                    });
                    // The scanner is also reset right away on this thread, not only inside the
                    // posted Runnable.
                    ScannerReset();
                    displayProcessingView = false; /*To turn on History Icons*/
                }
            }
        }

        // RECG shows blinking text: (mFrameCount/3)%2 is 0 for counts 0-2 and 6-8 and 1 for counts
        // 3-5. Only msg_status1 is blanked in the off phase.
        if( parseResult(result,"MODE").equals("RECG") ) {
            if ((mFrameCount / 3) % 2 == 0) {
                msg_status1 = getString(R.string.status_message_9);
                msg_status4 = getString(R.string.status_message_10);
            } else {
                msg_status1 = "";
            }
            msg_status3 = "";
            // The first RECG frame starts autofocus once. Setting the flag suppresses the periodic
            // refocus until READY or resetStatusView clears it.
            if (!is_status_recording) {
                is_status_recording = true;
                Log.v(TAG, "=is_status_recording=" + is_status_recording + " FocusStart");
                mOpenCvCameraView.FocusStart();
                time_auto_focus = SystemClock.elapsedRealtime();
            }

            // The scanner reports which slot to fill, and each RECG frame's RGBA image is cloned
            // into mStoredFrames at that index. When the index reaches the last slot (14), mCur
            // returns to 0 and slot 0 is rendered into bmp.
            mCur = SafeInteger.parseInt(parseResult(result,"FRAMES"));
            mStoredFrames[mCur] = inputFrame.rgba().clone();
            if (mCur == FRAMES_TO_STORE -1 ){
                mCur = 0;
                // Bitmap width comes from the Mat's cols and height from its rows, because
                // matToBitmap requires matching sizes and an ARGB_8888 or RGB_565 bitmap.
                bmp = Bitmap.createBitmap(mStoredFrames[mCur].cols(), mStoredFrames[mCur].rows(),
                        Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mStoredFrames[mCur], bmp);
            }
        }

        // PROC hides the main container behind the waiting animation. The visibility check avoids
        // setting it again on every frame.
        if (parseResult(result,"MODE").equals("PROC")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAnimationContainer.getVisibility() != View.VISIBLE) {
                        mMainContainer.setVisibility(View.INVISIBLE);
                        mAnimationContainer.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Vibrator.vibrate takes milliseconds, so this buzzes for 500 ms once per PROC run.
            if (!isVibrate) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATOR_TIME);
                isVibrate = true;
            }

            double elapsed = System.currentTimeMillis() - scanning_time;

            // Same 3-frame blink as RECG, but msg_status4 becomes a single space, not empty, so
            // the handler shows it instead of the hint and arrow.
            if( (mFrameCount/3) % 2 == 0 ) {
                msg_status1 = getString(R.string.status_message_11);
                msg_status4 = getString(R.string.status_message_12);
            } else {
                msg_status1 =  "";
                msg_status4 = " ";
            }

            // The next draw message hides the history, help and feedback buttons and the hint, and
            // shows the cancel button.
            displayProcessingView = true;

            // Show stored frames.
            mCur = SafeInteger.parseInt(parseResult(result,"FRAMES"));
            // Only slots 0-14 are rendered; for FRAMES:7, slot 7 becomes bmp, while a larger index
            // leaves bmp as it was.
            if (mCur < FRAMES_TO_STORE) {
                bmp = Bitmap.createBitmap(mStoredFrames[mCur].cols(), mStoredFrames[mCur].rows(),
                        Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mStoredFrames[mCur], bmp);
            }
        }else{
            isVibrate = false;
        }

        // IDLE restores the main container, resets the scanner and clears the processing flag.
        if( parseResult(result,"MODE").equals("IDLE") ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAnimationContainer.getVisibility() == View.VISIBLE) {
                        mAnimationContainer.setVisibility(View.INVISIBLE);
                        mMainContainer.setVisibility(View.VISIBLE);
                    }
                }
            });

            // is_ticket_recognised is set only when this same frame carried RECO_DONE with
            // numbers. An IDLE frame without a recognised ticket therefore shows the error dialog,
            // and one with a ticket does not.
            if( ! is_ticket_recognised ){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorAlertDialog();
                    }
                });
            }

            // Runs after the IDLE error-dialog check, which reads is_ticket_recognised from this
            // same frame.
            ScannerReset();
            displayProcessingView = false;
        }

        // When not recording, autofocus restarts every 2 s; elapsedRealtime is monotonic, so clock
        // changes do not affect the interval.
        if ( ! is_status_recording && ( (SystemClock.elapsedRealtime() - time_auto_focus) > 2000) ){
            time_auto_focus = SystemClock.elapsedRealtime();
            Log.v(TAG, "=is_status_recording=" + is_status_recording + " FocusStart");
            mOpenCvCameraView.FocusStart();
        }

        // A draw message is posted for every frame, so the UI refreshes at the camera frame rate;
        // the handler ignores obj.
        Message msg = handler_msg.obtainMessage();
        msg.arg1 = MSG_APP_DRAW;
        msg.obj = this;
        handler_msg.sendMessage(msg);
        // Returning null means CameraBridgeViewBase draws no frame of its own.
        return null;
    }

    /**
     * Runs on the main thread from the handler. The cancel button's visibility records which
     * button set is shown, so views change only when displayProcessingView differs from it.
     */
    protected void onDrawMessage() {
        if (displayProcessingView){
            // GONE cancel means the normal set is showing, so the switch to the processing set
            // happens once.
            if (cancelButtonLayout.getVisibility() == View.GONE) {
                historyButtonLayout.setVisibility(View.GONE);
                helpButtonLayout.setVisibility(View.GONE);
                cancelButtonLayout.setVisibility(View.VISIBLE);
                feedbackButtonLayout.setVisibility(View.GONE);
                hint.setVisibility(View.GONE);
            }
        } else if (cancelButtonLayout.getVisibility() == View.VISIBLE) {
            mAnimationContainer.setVisibility(View.INVISIBLE);
            mMainContainer.setVisibility(View.VISIBLE);
            historyButtonLayout.setVisibility(View.VISIBLE);
            helpButtonLayout.setVisibility(View.VISIBLE);
            hint.setVisibility(View.VISIBLE);
            cancelButtonLayout.setVisibility(View.GONE);
            feedbackButtonLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Written by the camera thread and the cancel button and read by onDrawMessage and
     * isProcessing on the main thread.
     */
    protected boolean displayProcessingView = false;
    /**
     * Cancel resets the scanner, and the next draw message restores the normal buttons.
     */
    private void setOnCancelButtonClick(){
        cancelButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ScannerReset();
                displayProcessingView = false; /*To turn on History Icons*/
            }
        });
    }

    /**
     * Feedback handling is delegated entirely to LottoHelper with this activity as the context.
     */
    private void setOnFeedbackButtonClick(){
        feedbackButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LottoHelper.sendFeedback(Tutorial2Activity.this);
            }
        });
    }

    /**
     * Both size getters return 0 until onCameraViewStarted has run.
     */
    @Override
    public int getFrameWidth() {
        return mFrameWidth;
    }

    @Override
    public int getFrameHeight() {
        return mFrameHeight;
    }

    @Override
    public String getCameraResult() {
        return mResult;
    }

    @Override
    public int getFrameCount() {
        return mFrameCount;
    }

    /**
     * Returns null until a stored frame has been rendered in RECG or PROC mode.
     */
    @Override
    public Bitmap getBitmap() {
        return bmp;
    }

    /**
     * Reports the same flag onDrawMessage uses to choose the button set.
     */
    protected boolean isProcessing() {
        return displayProcessingView;
    }

    /**
     * Handles draw messages on the main thread, where the camera thread may not touch views.
     */
    public class MainActivityHandler  extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case MSG_APP_DRAW: {
                    // findViewById returns null when the layout lacks status_text4; the status
                    // text update is then skipped, but onDrawMessage still runs.
                    if(statusView4!=null) {
                        // The READY message and an empty string both show the hint text with the
                        // arrow; any other message replaces the text and hides the arrow.
                        if (msg_status4.equals(getString(R.string.status_message_3)) ||
                            msg_status4.equals("")) {
                            arrow.setVisibility(View.VISIBLE);
                            statusView4.setText(R.string.ca_hint_textview);
                        } else {
                            arrow.setVisibility(View.INVISIBLE);
                            statusView4.setText(msg_status4);
                        }
                    }

                    // Applies the button set, then asks TicketProcessView to redraw from the
                    // current ICameraFragment state.
                    onDrawMessage();
                    ((TicketProcessView) findViewById(R.id.ticket_process_view)).drawTicketfinder();
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds an upper-case MD5 of ANDROID_ID into deviceId, creates the interstitial and requests
     * the first ad. Only runs when enableAds is set.
     */
    public void initAd() {
        if (enableAds) {
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = LottoHelper.md5(android_id).toUpperCase();

            mInterstitialAd = new InterstitialAd(Tutorial2Activity.this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            requestNewInterstitial();
        }
    }
    /**
     * Loads a default ad request. It is called from initAd and after the history-button ad closes,
     * so an ad can be ready for the next use.
     */
    private void requestNewInterstitial(){
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * When exit ads are enabled and one is loaded, the listener is set before show and finish runs
     * on close; every other case finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (enableAds && LottoHelper.isShowAdOnExit(this)) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
                mInterstitialAd.show();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
    /**
     * Always posted through runOnUiThread from onCameraFrame, since dialogs need the main thread.
     */
    private void showErrorAlertDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Region "ONT" gets the standard error message; any other region gets the _quebec message.
        // The null button listener just dismisses the dialog.
        builder.setTitle(getString(R.string.ca_recognong_error_title))
                .setMessage(LottoHelper.getRegionTag(this).equals("ONT") ? getString(R.string.ca_recognong_error_message) : getString(R.string.ca_recognong_error_message_quebec))
                .setCancelable(true)
                .setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

}
