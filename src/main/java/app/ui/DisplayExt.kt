/*
 * Density helpers; getDensity reads the current density from the application's display metrics.
 */
@file:JvmName("DisplayExt")

package app.ui

import com.qb.battery.App

fun Float.pxToDp(): Int = pxToDp(this)

fun Int.dpToPx(): Int = dpToPx(toFloat())

fun getDensity(): Float = App.instance.resources.displayMetrics.density
