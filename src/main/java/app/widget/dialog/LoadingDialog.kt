/*
 * A dialog that holds only a ProgressBar; Back cannot dismiss it, so its owner must.
 */
package app.widget.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
