/*
 * Supplies a four-page sliding tutorial to the library's SimplePagerFragment, which asks it for
 * the page count, each page fragment and each page's background color by position. Scrolling wraps
 * around endlessly, and a press on skip is passed to an optional ITutorialSkip callback.
 */
package vxg.lotto.ont.fragments;

import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.SimplePagerFragment;

import vxg.lotto.ont.library.R;
import vxg.lotto.ont.utils.ITutorialSkip;

public class TutorialPagerFragment extends SimplePagerFragment {
    private ITutorialSkip mCallback;

    /**
     * Returns this so the call can be chained right after construction.
     */
    public TutorialPagerFragment setCallback(ITutorialSkip callback){
        mCallback = callback;
        return this;
    }

    @Override
    protected int getPagesCount() {
        // Must match the positions handled in getPage and getPageColor, which are 0 to 3.
        return 4;
    }

    @Override
    protected PageFragment getPage(int position) {
        PageFragment fragment;
        if (position == 0) {
            fragment = new TutorialFirstFragment();
        } else if (position == 1) {
            fragment = new TutorialSecondFragment();
        } else if (position == 2) {
            fragment = new TutorialThirdFragment();
        } else if (position == 3) {
            fragment = new TutorialFourthFragment();
        } else {
            // A position of 4 or more would reach this if the count above grew without a new
            // branch.
            throw new IllegalArgumentException("Unknown position: " + position);
        }
        return fragment;
    }

    @Override
    @ColorInt
    protected int getPageColor(int position) {
        // Stays 0, which is fully transparent, for a position outside 0 to 3.
        @ColorInt int color = 0;
        if (position == 0)
            color = ContextCompat.getColor(getContext(), R.color.tutorial_1);
        else if (position == 1)
            color = ContextCompat.getColor(getContext(), R.color.tutorial_2);
        else if (position == 2)
            color = ContextCompat.getColor(getContext(), R.color.tutorial_3);
        else if (position == 3)
            color = ContextCompat.getColor(getContext(), R.color.tutorial_4);
        return color;
    }

    @Override
    protected boolean isInfiniteScrollEnabled() {
        return true;
    }

    @Override
    protected boolean onSkipButtonClicked(View skipButton) {
        if (mCallback != null)
            mCallback.onSkipClicked();
        // Returns true whether or not a callback is set; with none, the click does nothing else.
        return true;
    }
}
