package com.welnovo.android.extensions

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.welnovo.android.R

/**
 * The app's bottom sheet, in BottomSheetDialogTheme.
 */
class BottomSheetDialogCustom(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme)
