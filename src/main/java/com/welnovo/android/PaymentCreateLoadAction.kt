/*
 * Background body that refreshes the stored login. It reads the saved login, sends its username to
 * getUser (an empty string when no login is saved) and hands the reply to
 * PaymentCreateLoadCallback, which then calls callback.
 */
package com.welnovo.android

import com.welnovo.android.apisend.SendUsername
import com.welnovo.android.config.Center
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.AnkoAsyncContext

class PaymentCreateLoadAction(val activity: PaymentCreateActivity, val callback: () -> Unit) : (AnkoAsyncContext<PaymentCreateActivity>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<PaymentCreateActivity>) {
        val login = Center.getLogin(activity.applicationContext)
        val username = login?.username ?: ""
        val param = SendUsername(username)
        ApiInterface.client.getUser(data = param).enqueue(PaymentCreateLoadCallback(this))
    }

}
