/*
 * When run inside an Anko async context, posts showing the fragment's progress dialog, if present,
 * to the UI thread.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadProductProgress(val fragment: MenuFragment): (AnkoAsyncContext<MenuFragment>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<MenuFragment>) {
        p1.uiThread { fragment.progressDialog?.show() }
    }
}
