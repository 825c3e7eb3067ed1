// Stand-in for materialRadio's net.soulwolf.widget.materialradio.MaterialRadioButton (not served):
// a compound button that a tap checks but never unchecks.
package net.soulwolf.widget.materialradio;

import android.content.Context;
import android.util.AttributeSet;

public class MaterialRadioButton extends MaterialCompoundButton {

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        setChecked(true);
        return super.performClick();
    }
}
