/*
 * When run inside an Anko async context, posts dismissal of the progress dialog of the request's
 * fragment to the UI thread.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadProductOnFailure(val request: LoadProductRequest): (AnkoAsyncContext<LoadProductRequest>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<LoadProductRequest>) {
        p1.uiThread { request.fragment.progressDialog?.dismiss() }
    }
}
