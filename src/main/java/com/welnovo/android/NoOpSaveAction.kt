/*
 * Empty action object that does nothing when invoked, for save callbacks.
 */
package com.welnovo.android

internal object NoOpSaveAction : () -> Unit {
    override fun invoke() = Unit
}
