/*
 * Overlay view that draws the processed ticket frame while the camera result reports mode PROC,
 * scaling it from camera-frame coordinates to the view's size. The bitmap, the result text and the
 * frame dimensions all come from the ICameraFragment given to setActivity. setActivity therefore
 * has to be called before the first draw or conversion. drawTicketfinder and drawResultBitmap only
 * store state and request a redraw; onDraw decides what appears.
 */
package vxg.lotto.ont;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import vxg.lotto.ont.fragments.ICameraFragment;
import vxg.lotto.ont.library.R;

/**
 * Overlay view placed on top of the camera preview.
 */

public class TicketProcessView extends View {
	private static final String TAG = "TicketProcessView";

	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 80L;
	private static final int CURRENT_POINT_OPACITY = 0xA0;
	private static final int MAX_RESULT_POINTS = 20;
	private static final int POINT_SIZE = 6;

	private final Paint paint;
	private Bitmap resultBitmap;
	private final int maskColor;
	private final int resultColor;
	private int offset = 0;
	private int offset2 = 0;
	private int offset3 = 0;

	private static final int SCREEN_RECT_STROKE_WIDTH = 4;
	private static final boolean DEBUG_RECTANGLE = false;
	private ICameraFragment mTutorial2Activity;

	// This constructor is used when the class is built from an XML resource.
	public TicketProcessView(Context context, AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);

		paint.setStrokeWidth(8);
	}

	// Scales a rectangle from camera frame coordinates to view coordinates.
	Rect rect_convert_ocv_to_view(Rect rcOpencv, Rect rcView) {
		Rect rcV = new Rect();

		// A zero frame size would make the division fail, so the input rectangle is returned
		// unchanged. Example: with a 640x480 frame and a 1280x720 view, left 320 becomes
		// 320*1280/640 = 640 and top 240 becomes 240*720/480 = 360. Multiplying before dividing
		// keeps integer precision.
		if (mTutorial2Activity.getFrameWidth() > 0 && mTutorial2Activity.getFrameHeight() > 0){
			rcV.left = rcOpencv.left * rcView.width() / mTutorial2Activity.getFrameWidth();
			rcV.top = rcOpencv.top * rcView.height() / mTutorial2Activity.getFrameHeight();
			rcV.right = rcOpencv.right * rcView.width() / mTutorial2Activity.getFrameWidth();
			rcV.bottom = rcOpencv.bottom * rcView.height() / mTutorial2Activity.getFrameHeight();
		}
		else
			rcV = rcOpencv;

		return rcV;
	}

	public void setActivity(ICameraFragment a) {
		mTutorial2Activity = a;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "onTouchEvent");
		// Returning true consumes every touch that reaches this overlay, so it is not passed on to
		// views behind it.
		return true;
	}

	/**
	 * While the ticket is processed, shows the stored frame that the activity hands out over the
	 * mask colour; at any other time draws nothing.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		Bitmap frame = mTutorial2Activity.getBitmap();
		if (!mTutorial2Activity.parseResult(mTutorial2Activity.getCameraResult(), "MODE").equals("PROC") || frame == null)
			return;
		canvas.drawColor(maskColor);
		Rect rcFrame = new Rect(0, 0, frame.getWidth(), frame.getHeight());
		// The source is the whole bitmap, and the destination is that rectangle scaled by the
		// ratio of view size to the fragment's frame size.
		canvas.drawBitmap(frame, rcFrame, rect_convert_ocv_to_view(rcFrame, new Rect(0, 0, getWidth(), getHeight())), paint);
	}

	public void drawTicketfinder() {
		// Only schedules a redraw; onDraw then checks the current mode and whether a frame exists.
		invalidate();
	}

	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}
}
