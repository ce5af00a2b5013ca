// Stand-in for d-max spots-dialog 1.1 (dmax.dialog.SpotsDialog; the registry serves only 0.7, which has no Builder):
// a progress dialog showing a spinning ProgressBar and a message, in the given theme.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class SpotsDialog private constructor(context: Context, theme: Int, message: CharSequence) : AlertDialog(context, theme) {

    init {
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(getContext())
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ProgressBar(getContext()))
        val text = TextView(getContext())
        text.text = message
        text.setPadding(padding, 0, 0, 0)
        layout.addView(text)
        setView(layout)
    }

    class Builder {
        private var context: Context? = null
        private var theme = 0

        fun setContext(context: Context?): Builder {
            this.context = context
            return this
        }

        fun setTheme(theme: Int): Builder {
            this.theme = theme
            return this
        }

        fun build(): AlertDialog {
            val ctx = context ?: throw IllegalStateException("SpotsDialog.Builder needs a context")
            return SpotsDialog(ctx, theme, "Loading…")
        }
    }
}
