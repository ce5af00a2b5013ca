/*
 * Closes the bottom sheet dialog it was built with when the view is clicked.
 */
package com.welnovo.android

import android.view.View
import com.welnovo.android.extensions.BottomSheetDialogCustom

class CartActivityDismissListener(private val dialog: BottomSheetDialogCustom) : View.OnClickListener {
    override fun onClick(p0: View?) {
        dialog.dismiss()
    }
}
