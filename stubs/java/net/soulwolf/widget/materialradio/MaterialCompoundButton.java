// Stand-in for materialRadio's net.soulwolf.widget.materialradio.MaterialCompoundButton (not
// served in the form the code calls): a FrameLayout with a checked state (android:checked, and
// state_checked for selector backgrounds) and a centred button drawable (android:button or
// setButtonDrawable). Child views from XML, such as a label, sit above the drawable.
package net.soulwolf.widget.materialradio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.soulwolf.widget.materialradio.listener.OnButtonCheckedChangeListener;

public class MaterialCompoundButton extends FrameLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

    private final ImageView mButton;
    private boolean mChecked;
    private OnButtonCheckedChangeListener mListener;
    /** Set by a MaterialRadioGroup parent. */
    OnButtonCheckedChangeListener mGroupWatcher;

    public MaterialCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButton = new ImageView(context);
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        if (attrs != null) {
            int button = attrs.getAttributeResourceValue(ANDROID_NS, "button", 0);
            if (button != 0) mButton.setImageResource(button);
            mChecked = attrs.getAttributeBooleanValue(ANDROID_NS, "checked", false);
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (checked == mChecked) return;
        setCheckedNoListener(checked);
        if (mListener != null) mListener.onCheckedChanged(this, checked);
        if (mGroupWatcher != null) mGroupWatcher.onCheckedChanged(this, checked);
    }

    public void setCheckedNoListener(boolean checked) {
        mChecked = checked;
        refreshDrawableState();
    }

    public void setButtonDrawable(Drawable drawable) {
        mButton.setImageDrawable(drawable);
    }

    public void setOnCheckedChangeListener(OnButtonCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) mergeDrawableStates(state, CHECKED_STATE);
        return state;
    }
}
