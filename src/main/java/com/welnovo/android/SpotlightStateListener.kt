/*
 * Clears the fragment's isSkip flag when a spotlight starts, and when it ends calls
 * loadProduct(true) unless CloseSpotlightListener set isSkip.
 */
package com.welnovo.android

import com.takusemba.spotlight.OnSpotlightStateChangedListener

class SpotlightStateListener(val owner: SpotlightRunnable): OnSpotlightStateChangedListener {
    override fun onStarted() {
        owner.fragment.isSkip = false
    }

    override fun onEnded() {
        if (!owner.fragment.isSkip)
            owner.fragment.loadProduct(true)
    }
}
