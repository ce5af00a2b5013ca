/*
 * Starts the fragment's spotlight on its view, and does nothing when there is no view.
 */
package com.welnovo.android

class SpotlightAction(private val fragment: MenuFragment) : () -> Unit {
    override fun invoke() {
        if (fragment.view != null) {
            fragment.startSpotlight(fragment.view!!)
        }
    }
}
