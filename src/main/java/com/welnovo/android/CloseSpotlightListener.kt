/*
 * Closes the spotlight from its close button after setting isSkip, so
 * SpotlightStateListener.onEnded skips loading products.
 */
package com.welnovo.android

import android.view.View
import com.takusemba.spotlight.Spotlight

class CloseSpotlightListener(val owner: SpotlightRunnable, val spotlight: Spotlight): View.OnClickListener {
    override fun onClick(v: View?) {
        owner.fragment.isSkip = true
        spotlight.closeSpotlight()
    }
}
