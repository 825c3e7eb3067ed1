/*
 * Exercises two custom views under Robolectric. One test covers LoopView's position handling, in
 * looping mode and after setNotLoop. The other covers MultiLineRadioGroup's single-choice checking
 * and what its listener reports.
 */
package com.zalvazo.childrenwatch.view;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.RadioButton;

import org.robolectric.RuntimeEnvironment;

import com.zalvazo.childrenwatch.view.WheelView.LoopView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalvazo.childrenwatch.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ViewsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void wheelWrapsUnlessNotLoop() {
        LoopView wheel = new LoopView(ctx, null);
        wheel.setArrayList(new ArrayList<>(Arrays.asList("0", "1", "2")));
        // With three items a looping wheel wraps modulo 3: -1 becomes 2, and 4 becomes 1.
        wheel.setPosition(-1);
        assertEquals(2, LoopView.getCurrentPosition(wheel));
        wheel.setPosition(4);
        assertEquals(1, LoopView.getCurrentPosition(wheel));
        // After setNotLoop, out-of-range positions clamp to the ends instead: -1 gives 0, and 9
        // gives 2.
        wheel.setNotLoop();
        wheel.setPosition(-1);
        assertEquals(0, LoopView.getCurrentPosition(wheel));
        wheel.setPosition(9);
        assertEquals(2, LoopView.getCurrentPosition(wheel));
    }

    @Test
    public void radioGroupKeepsOneCheckedAndReportsItsIndex() {
        MultiLineRadioGroup group = new MultiLineRadioGroup(ctx, null);
        RadioButton a = new RadioButton(ctx), b = new RadioButton(ctx);
        group.addView(a);
        group.addView(b);
        // A one-element array lets the lambda write the result; -2 would mean the listener
        // reported an unchecked button.
        int[] seen = {-1};
        group.setOnCheckChangedListener((g, position, checked) -> seen[0] = checked ? position : -2);
        a.performClick();
        b.performClick();
        // Clicking b after a must move the check, so the last report is b's index 1 and a is left
        // unchecked.
        assertEquals(1, seen[0]);
        assertFalse(a.isChecked());
        // clearChecked must not make the listener report an unchecked button, since that would
        // store -2; the value has to stay 1.
        group.clearChecked();
        assertFalse(b.isChecked());
        assertEquals(1, seen[0]);
    }
}
