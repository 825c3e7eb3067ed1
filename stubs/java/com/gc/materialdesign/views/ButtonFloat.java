// Stand-in for MaterialDesignLibrary's com.gc.materialdesign.views.ButtonFloat (not served): a
// plain image button. It draws no ripple, so the ripple speed has nothing to drive.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ButtonFloat extends ImageButton {

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRippleSpeed(float speed) {
    }
}
