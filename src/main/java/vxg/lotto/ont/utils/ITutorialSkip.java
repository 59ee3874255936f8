/*
 * Single-method callback interface invoked when a skip action is clicked.
 */
package vxg.lotto.ont.utils;

public interface ITutorialSkip {
    void onSkipClicked();
}
