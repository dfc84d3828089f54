/*
 * Renders WaveBezierView onto a recording Canvas. It checks the view's square size, the water
 * height that startWave sets, the wave's movement over time and the mask drawn over it. One test
 * inflates the view with an attribute set and starts the wave before layout. The other builds the
 * view in code and starts the wave after layout.
 */
package com.qb.mon.internal.floatingwindow.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.widget.FrameLayout
import com.qb.battery.AppRule
import com.qb.mon.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class WaveBezierViewTest {

    @get:Rule
    val rule = AppRule()

    /** What one onDraw paints: the wave's bounds and colour, then the mask with its blend mode and place. */
    private class Recorder : Canvas() {
        // Each drawPath call adds the path's bounds and the paint colour.
        val waves = mutableListOf<Pair<RectF, Int>>()
        val masks = mutableListOf<Triple<Bitmap, Rect, BlendMode?>>()
        override fun drawPath(path: Path, paint: Paint) {
            waves += RectF().also { path.computeBounds(it, true) } to paint.color
        }
        // Each drawBitmap call adds the bitmap, its target rectangle and the paint's blend mode,
        // or null if no paint was given.
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
            masks += Triple(bitmap, dst, paint?.blendMode)
        }
    }

    @Test
    fun inflatedItMeasuresSquareAndItsWaveMovesUnderTheMask() {
        ShadowChoreographer.setPaused(true) // frames follow the clock
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val wave = WaveBezierView(activity, Robolectric.buildAttributeSet().build())
        wave.startWave(0.6f) // water at 60 % of the height
        // The view is given a 300 × 200 frame and ends up as a 200 × 200 square.
        activity.setContentView(wave, FrameLayout.LayoutParams(300, 200))
        rule.idle(20)
        assertEquals(listOf(200, 200), listOf(wave.width, wave.height))

        val before = Recorder().also { wave.draw(it) }
        // With frames following the clock, 300 ms of idling moves the wave path to the right.
        repeat(3) { rule.idle(100) }
        val after = Recorder().also { wave.draw(it) }
        val (bounds, color) = before.waves.single()
        assertEquals(activity.getColor(R.color.color_white_trans_1), color)
        // Water at 60 % of 200 px puts the still level 80 px from the top. The range of 60 to 80
        // leaves 20 px above it for the crest, and the fill must reach the bottom edge.
        assertTrue(bounds.toString(), bounds.top in 60f..80f && bounds.bottom == 200f)
        assertTrue(after.waves.single().first.left > bounds.left)
        // The mask covers the whole 200 × 200 view with DST_IN, which keeps the wave only where
        // the mask is opaque.
        assertEquals(Triple(wave.maskBitmap, Rect(0, 0, 200, 200), BlendMode.DST_IN), after.masks.single())
    }

    @Test
    fun madeInCodeItDrawsAndARatioGivenAfterLayoutMovesTheWater() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val wave = WaveBezierView(activity)
        activity.setContentView(wave, FrameLayout.LayoutParams(300, 200))
        rule.idle(20)
        // The wave starts after layout, and the next draw already places the water with no idle in
        // between.
        wave.startWave(0.6f)
        val bounds = Recorder().also { wave.draw(it) }.waves.single().first
        assertTrue(bounds.toString(), bounds.top in 60f..80f)
    }
}
