/*
 * Stand-in for the install4j runtime (com.install4j.api.context.WizardContext), which no registry serves. The
 * wizard's buttons; this stand-in has no window, so it only keeps their state.
 */
package com.install4j.api.context;

public class WizardContext {

    private volatile String nextButtonText = "Next";

    private volatile boolean cancelButtonVisible = true;

    private volatile boolean nextButtonFocused;

    public void setNextButtonText(String text) {
        nextButtonText = text;
    }

    public void setCancelButtonVisible(boolean visible) {
        cancelButtonVisible = visible;
    }

    public void focusNextButton() {
        nextButtonFocused = true;
    }

    public String toString() {
        return "wizard [next=" + nextButtonText + (nextButtonFocused ? " (focused)" : "") + ", cancel "
                + (cancelButtonVisible ? "shown" : "hidden") + "]";
    }
}
