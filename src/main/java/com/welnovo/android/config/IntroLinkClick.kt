/*
 * On a click, opens the bean's first url with a view intent, started for a result under request
 * code 99.
 */
package com.welnovo.android.config

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.welnovo.android.models.ResponseStringListBean

internal class IntroLinkClick(private val bean: ResponseStringListBean, private val activity: Activity): View.OnClickListener {
    override fun onClick(view: View?) {
        val i = Intent(Intent.ACTION_VIEW)
        // A null or empty url list makes this line throw.
        i.data = Uri.parse(bean.url!![0])
        activity.startActivityForResult(i, 99)
    }

}
