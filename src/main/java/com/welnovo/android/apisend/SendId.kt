/*
 * Wraps a single non-null id string in a data class compared by value.
 */
package com.welnovo.android.apisend

data class SendId(
        val id: String
)
