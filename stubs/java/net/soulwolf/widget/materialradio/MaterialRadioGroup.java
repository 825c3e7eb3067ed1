// Stand-in for the materialRadio variant's net.soulwolf.widget.materialradio.MaterialRadioGroup
// (not served in the form the code calls): a LinearLayout keeping at most one of its direct
// MaterialCompoundButton children checked. Each change of the checked id is reported once, as
// (group, id, true), or (group, -1, false) when cleared.
package net.soulwolf.widget.materialradio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import net.soulwolf.widget.materialradio.listener.OnButtonCheckedChangeListener;
import net.soulwolf.widget.materialradio.listener.OnCheckedChangeListener;

public class MaterialRadioGroup extends LinearLayout {

    private int mCheckedId = View.NO_ID;
    private OnCheckedChangeListener mListener;
    private final OnButtonCheckedChangeListener mChildWatcher = new OnButtonCheckedChangeListener() {
        @Override
        public void onCheckedChanged(MaterialCompoundButton buttonView, boolean isChecked) {
            if (isChecked) check(buttonView.getId());
        }
    };

    public MaterialRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof MaterialCompoundButton) {
            MaterialCompoundButton button = (MaterialCompoundButton) child;
            button.mGroupWatcher = mChildWatcher;
            if (button.isChecked()) {
                setChild(mCheckedId, false);
                mCheckedId = button.getId();
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public void check(int id) {
        if (id == mCheckedId) return;
        setChild(mCheckedId, false);
        setChild(id, true);
        mCheckedId = id;
        if (mListener != null) mListener.onCheckedChanged(this, id, id != View.NO_ID);
    }

    public void clearCheck() {
        check(View.NO_ID);
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    private void setChild(int id, boolean checked) {
        View child = id == View.NO_ID ? null : findViewById(id);
        if (child instanceof MaterialCompoundButton) ((MaterialCompoundButton) child).setCheckedNoListener(checked);
    }
}
