/*
 * Background task body that hands UI work to LoadProductUiAction, passing itself, whose public
 * outer field exposes the CartActivity.
 */
package com.welnovo.android

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadProductAsync(val outer: CartActivity): Function1<AnkoAsyncContext<CartActivity>, Unit> {

    override fun invoke(asyncContext: AnkoAsyncContext<CartActivity>) {
        asyncContext.uiThread(LoadProductUiAction(this))
    }
}
