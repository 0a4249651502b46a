package com.elvovia.noah.client.rich.theme;

/**
 * This interface is provided for UI objects such as panels and labels
 * that the developers want to know whether or not they have the focus
 * set on them. Unlike common UI components, these objects do not provide
 * callbacks to handle focus events.
 */
public interface FocusIndicator {
    /**
     * This method must be invoked according to the specification of the UI
     * framework in order for the implementer to work properly.
     */

    void setShowsFocus(boolean showsFocus);

    /**
     * Return true if the container in which this focus indicator is installed
     * has the focus, and false if it does not.
     *
     * @return the focus state
     */
    boolean showFocus();
}
