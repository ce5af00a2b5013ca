/*
 * Immutable value of three non-null strings; the data class supplies equals, hashCode and copy.
 */
package com.welnovo.android.apisend

data class SendWithDraw(
    val username: String,
    val password: String,
    val wantcash: String
)
