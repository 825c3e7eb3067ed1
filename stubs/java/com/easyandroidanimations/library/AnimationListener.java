// Stand-in for easyandroidanimations' com.easyandroidanimations.library.AnimationListener (not
// served): told when an animation has finished.
package com.easyandroidanimations.library;

public interface AnimationListener {

    void onAnimationEnd(Animation animation);
}
