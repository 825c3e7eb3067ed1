/*
 * Base for the action-panel buttons: it holds the icon and title resources, the Container the
 * screen sets before use, and the index used to build request codes. Subclasses implement onClick
 * and, when they start an activity, pass makeRequestCode's value and handle the result in
 * onActivityResult.
 */
package com.zalvazo.childrenwatch.session;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

/**
 * A button of the chat's action panel. Results of activities it starts come back through the
 * screen's onActivityResult, which finds the action by the index packed into the request code
 * (bits 8-15 hold index + 1, the low byte the action's own code).
 */
public abstract class BaseAction implements Serializable {

    private final int iconResId;
    private final int titleId;
    /**
     * Transient, like the Activity inside Container, so a deserialized action has no container
     * until setContainer runs again; getActivity needs it.
     */
    private transient Container container;
    private int index;

    protected BaseAction(int iconResId, int titleId) {
        this.iconResId = iconResId;
        this.titleId = titleId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleId() {
        return titleId;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    public Activity getActivity() {
        return container.activity;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Request code for startActivityForResult that routes the result back to this action. */
    protected int makeRequestCode(int requestCode) {
        // Example: index 2 and code 5 give (3 << 8) + 5 = 773; the mask stops codes over 255 from
        // spilling into the index bits.
        return ((index + 1) << 8) + (requestCode & 0xff);
    }

    public abstract void onClick();

    /** requestCode is the action's own code, as given to makeRequestCode. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
