package app.tone;

import android.view.animation.Animation;

/**
 * An animation listener that only reacts to the start of the animation.
 */
public abstract class AnimationStartListener implements Animation.AnimationListener {

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
