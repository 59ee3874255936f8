// Stand-in for com.cleveroad.slidingtutorial.SimplePagerFragment of the older slidingtutorial
// releases, which 1.0.8 no longer has. It keeps only the members TutorialPagerFragment overrides and
// hands them on to 1.0.8's TutorialFragment through TutorialOptions.
package com.cleveroad.slidingtutorial;

import android.app.Fragment;
import android.support.annotation.ColorInt;
import android.view.View;

public abstract class SimplePagerFragment extends TutorialFragment {

    protected abstract int getPagesCount();

    protected abstract PageFragment getPage(int position);

    @Override
    @ColorInt
    protected abstract int getPageColor(int position);

    protected boolean isInfiniteScrollEnabled() {
        return false;
    }

    /**
     * Returns true when the click was handled; the stand-in does nothing more either way.
     */
    protected boolean onSkipButtonClicked(View skipButton) {
        return false;
    }

    @Override
    protected TutorialOptions provideTutorialOptions() {
        final int count = getPagesCount();
        int[] colors = new int[count];
        for (int i = 0; i < count; i++)
            colors[i] = getPageColor(i);

        return newTutorialOptionsBuilder(getActivity())
                .setPagesCount(count)
                .setPagesColors(colors)
                .setUseInfiniteScroll(isInfiniteScrollEnabled())
                .setTutorialPageProvider(new TutorialPageProvider<Fragment>() {
                    @Override
                    public Fragment providePage(int position) {
                        // With infinite scroll the pager's positions run far past the count.
                        return getPage(position % count);
                    }
                })
                .setOnSkipClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSkipButtonClicked(view);
                    }
                })
                .build();
    }
}
