// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader): loads the host's
// OpenCV Java natives (Debian's libopencv_java) from java.library.path.
package org.opencv.android;

import android.util.Log;

import org.opencv.core.Core;

public class OpenCVLoader {
    private static final String TAG = "OpenCV/StaticHelper";

    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "OpenCV libs init was not successful: " + e);
            return false;
        }
    }
}
