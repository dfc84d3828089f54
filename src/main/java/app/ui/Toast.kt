/*
 * Shows a toast through the application context, short by default, as an extension or plain call.
 */
package app.ui

import android.widget.Toast
import com.qb.battery.App

fun CharSequence.showToast(duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(App.instance, this, duration).show()
}

fun showToast(msg: CharSequence) = msg.showToast()
