// Stand-in for recyclerview-animators' jp.wasabeef.recyclerview.animators.SlideInDownAnimator: the
// served 1.x lacks the Interpolator constructor and later lines need androidx, so this hands on to
// the support library's DefaultItemAnimator, which fades items in and out; the interpolator is
// not used.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;
import android.view.animation.Interpolator;

public class SlideInDownAnimator extends DefaultItemAnimator {

    public SlideInDownAnimator(Interpolator interpolator) {
    }
}
