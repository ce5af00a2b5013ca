/*
 * Spotlight state listener whose start and end callbacks do nothing.
 */
package com.welnovo.android

import com.takusemba.spotlight.OnSpotlightStateChangedListener

// do nothing
class EmptySpotlightListener : OnSpotlightStateChangedListener {
    override fun onStarted() {
    }

    override fun onEnded() {
    }
}
