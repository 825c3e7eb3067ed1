// Stand-in for the materialRadio variant's net.soulwolf.widget.materialradio.listener
// .OnCheckedChangeListener (not served in this form): told the group's new checked id, or -1 with
// isChecked false when the group was cleared.
package net.soulwolf.widget.materialradio.listener;

import net.soulwolf.widget.materialradio.MaterialRadioGroup;

public interface OnCheckedChangeListener {

    void onCheckedChanged(MaterialRadioGroup group, int checkedId, boolean isChecked);
}
