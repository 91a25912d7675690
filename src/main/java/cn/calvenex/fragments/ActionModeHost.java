/*
 * Lets a host ask whether a fragment uses an action mode and pass it back presses.
 */
package cn.calvenex.fragments;

public interface ActionModeHost {
    boolean supportsActionMode();

    boolean handleBackPress();
}
