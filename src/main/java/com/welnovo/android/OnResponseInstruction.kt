package com.welnovo.android

// Invoked by Center.showInstruction once the instruction has been handled
class OnResponseInstruction(val owner: SpotlightCallback) : () -> Unit {
    /**
     * Starts the tour only when the callback had a view.
     */
    override fun invoke() {
        owner.view?.let { owner.fragment.startSpotlight(it) }
    }
}
