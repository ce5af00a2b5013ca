/*
 * Empty action object that does nothing when invoked, for create callbacks.
 */
package com.welnovo.android

internal object NoOpCreateAction : () -> Unit {
    override fun invoke() = Unit
}
