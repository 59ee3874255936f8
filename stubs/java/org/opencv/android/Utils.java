// Stand-in for OpenCV's Android bitmap helpers (org.opencv.android.Utils): copies an RGBA Mat
// into an ARGB_8888 Bitmap in Java instead of through OpenCV's Android natives.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

/**
 * Unlike OpenCV, assumes four-channel Mats and skips its size and type checks.
 */
public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int count = mat.cols() * mat.rows();
        byte[] rgba = new byte[count * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[count];
        for (int i = 0; i < count; i++) {
            pixels[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
