// Stand-in for OpenCV's Android camera view (org.opencv.android.CameraBridgeViewBase) with the
// FocusStart the app calls. There is no device camera: it films the image file that the system
// property lotto.camera.image names, scaled down to fit the max frame size, or black frames at
// the max frame size when none is named or readable, and delivers them on its own thread.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CameraBridgeViewBase extends View {
    private static final String TAG = "CameraBridge";
    public static final String IMAGE_PROPERTY = "lotto.camera.image";
    private static final int FRAME_DELAY_MS = 30;

    private int mMaxWidth = 640;
    private int mMaxHeight = 480;
    private CvCameraViewListener2 mListener;
    private Thread mThread;
    private volatile boolean mStop;

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /**
     * Reads the image, then starts the camera thread: onCameraViewStarted with the frame size,
     * then onCameraFrame every FRAME_DELAY_MS until disableView. The returned Mat is not drawn.
     */
    public synchronized void enableView() {
        if (mThread != null)
            return;
        final Mat rgba = filmedImage();
        final Mat gray = new Mat();
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
        final CvCameraViewFrame frame = new CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                return gray;
            }
        };
        mStop = false;
        mThread = new Thread(new Runnable() {
            public void run() {
                mListener.onCameraViewStarted(rgba.cols(), rgba.rows());
                while (!mStop) {
                    mListener.onCameraFrame(frame);
                    try {
                        Thread.sleep(FRAME_DELAY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "CameraBridge");
        mThread.start();
    }

    /** Stops and joins the camera thread, then calls onCameraViewStopped. */
    public synchronized void disableView() {
        if (mThread == null)
            return;
        mStop = true;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mThread = null;
        mListener.onCameraViewStopped();
    }

    public void FocusStart() {
        Log.i(TAG, "FocusStart");
    }

    private Mat filmedImage() {
        String path = System.getProperty(IMAGE_PROPERTY);
        Mat image = path == null ? new Mat() : Imgcodecs.imread(path);
        if (image.empty()) {
            Log.i(TAG, "No image to film (" + path + "), black frames");
            return new Mat(mMaxHeight, mMaxWidth, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        }
        double scale = Math.min(1.0, Math.min((double) mMaxWidth / image.cols(), (double) mMaxHeight / image.rows()));
        Imgproc.resize(image, image, new Size(Math.round(image.cols() * scale), Math.round(image.rows() * scale)),
                0, 0, Imgproc.INTER_AREA);
        Mat rgba = new Mat();
        Imgproc.cvtColor(image, rgba, Imgproc.COLOR_BGR2RGBA);
        return rgba;
    }
}
