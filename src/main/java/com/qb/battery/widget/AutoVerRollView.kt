package com.qb.battery.widget

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Rolls the given apps' icons upward one after another and reports how many have rolled by.
 */
class AutoVerRollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var appList: List<PackageInfo> = emptyList()
    private lateinit var packageManager: PackageManager
    private var onAppCountChange: ((Int) -> Unit)? = null
    private var rolledCount = 0

    private val rollNext = object : Runnable {
        override fun run() {
            // An empty list reports 0 once, so a caller waiting for the full count still finishes.
            if (appList.isEmpty()) {
                onAppCountChange?.invoke(0)
                return
            }
            if (rolledCount >= appList.size) return
            setImageDrawable(appList[rolledCount].applicationInfo?.loadIcon(packageManager))
            translationY = height.toFloat()
            animate().translationY(0f).setDuration(ROLL_DURATION).withEndAction {
                rolledCount++
                onAppCountChange?.invoke(rolledCount)
                postDelayed(this, PAUSE_DURATION)
            }
        }
    }

    /**
     * Starts rolling through appList; the first icon comes after the current message, so a
     * listener set right after this call gets every count.
     */
    fun setAppList(appList: ArrayList<PackageInfo>, packageManager: PackageManager) {
        this.appList = appList
        this.packageManager = packageManager
        rolledCount = 0
        removeCallbacks(rollNext)
        post(rollNext)
    }

    fun setOnAppCountChange(listener: (Int) -> Unit) {
        onAppCountChange = listener
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(rollNext)
        animate().cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        private const val ROLL_DURATION = 300L
        private const val PAUSE_DURATION = 200L
    }
}
