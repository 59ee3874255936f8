/*
 * Exposes a camera fragment's frame size and count, text result, bitmap and regex parsing.
 */
package vxg.lotto.ont.fragments;

import android.graphics.Bitmap;

public interface ICameraFragment {

    int getFrameHeight();
    int getFrameWidth();
    int getFrameCount();
    String getCameraResult();
    Bitmap getBitmap();
    String parseResult(String textResult, String regex);

}
