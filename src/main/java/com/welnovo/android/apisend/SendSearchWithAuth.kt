/*
 * Immutable value holder of a search string, a page kept as text, and a username and password.
 */
package com.welnovo.android.apisend

data class SendSearchWithAuth (
    val search: String,
    val page: String,
    val username: String,
    val password: String
)
