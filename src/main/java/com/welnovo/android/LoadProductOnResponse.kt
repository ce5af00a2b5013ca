/*
 * Inside an Anko async context, schedules the UI thread to dismiss the progress dialog held by the
 * request's fragment.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadProductOnResponse(val request: LoadProductRequest): (AnkoAsyncContext<LoadProductRequest>) -> Unit {
    override fun invoke(p1: AnkoAsyncContext<LoadProductRequest>) {
        p1.uiThread { request.fragment.progressDialog?.dismiss() }
    }
}
