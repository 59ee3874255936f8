/*
 * Fourth tutorial page, built like the other three but with its own layout.
 */
package vxg.lotto.ont.fragments;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

import vxg.lotto.ont.library.R;

public class TutorialFourthFragment extends PageFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page_4;
    }

    @Override
    protected TransformItem[] getTransformItems() {
        // Same motion as the other pages: title left to right at 0.2, text right to left at 0.4,
        // so the pages feel alike when swiped.
        return new TransformItem[]{
                TransformItem.create(R.id.tutorial_page_title, Direction.LEFT_TO_RIGHT, 0.2f),
                TransformItem.create(R.id.tutorial_page_text, Direction.RIGHT_TO_LEFT, 0.4f)
        };
    }
}
