/*
 * Called with the cart activity, but reaches the dialog through async.outer; a null dialog is
 * skipped.
 */
package com.welnovo.android

/**
 * The UI-thread half of LoadProductAsync: shows the cart screen's progress dialog.
 */
class LoadProductUiAction(val async: LoadProductAsync) : (CartActivity) -> Unit {
    override fun invoke(activity: CartActivity) {
        async.outer.progressDialog?.show()
    }
}
