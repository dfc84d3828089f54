/*
 * Starts endless linear rotations on an image view and returns the running animator; it keeps
 * repeating until the caller cancels it.
 */
package app.battery.util

import android.animation.ObjectAnimator
import android.view.animation.LinearInterpolator
import android.widget.ImageView

object RotationAnimHelper {

    fun startRotation(view: ImageView?): ObjectAnimator {
        // Two full turns every 1000 ms; 720 degrees ends facing the same way it started, so each
        // repeat joins smoothly.
        val animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 720f)
        animator.duration = 1000
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.start()
        return animator
    }

    fun startReverseRotation(view: ImageView?, duration: Long): ObjectAnimator {
        val animator = ObjectAnimator.ofFloat(view, "rotation", 360f, 0f)
        animator.duration = duration
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.start()
        return animator
    }
}
