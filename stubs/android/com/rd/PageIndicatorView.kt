// Stand-in for com.romandanylyk:pageindicatorview (com.rd.PageIndicatorView, not served by the registry): the app only
// shows or hides it, so it is a plain View.
package com.rd

import android.content.Context
import android.util.AttributeSet
import android.view.View

class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
