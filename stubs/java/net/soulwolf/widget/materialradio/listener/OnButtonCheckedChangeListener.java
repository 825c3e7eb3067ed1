// Stand-in for materialRadio's net.soulwolf.widget.materialradio.listener
// .OnButtonCheckedChangeListener (not served): told when one button's checked state changes.
package net.soulwolf.widget.materialradio.listener;

import net.soulwolf.widget.materialradio.MaterialCompoundButton;

public interface OnButtonCheckedChangeListener {

    void onCheckedChanged(MaterialCompoundButton buttonView, boolean isChecked);
}
