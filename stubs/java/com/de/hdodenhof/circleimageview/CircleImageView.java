// Stand-in for the project's own copy of CircleImageView under com.de.hdodenhof (not served): hands
// on to the served de.hdodenhof CircleImageView and adds setTouchable; a view that is not touchable
// leaves touches to its parent.
package com.de.hdodenhof.circleimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    private boolean mTouchable = true;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchable(boolean touchable) {
        mTouchable = touchable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchable && super.onTouchEvent(event);
    }
}
