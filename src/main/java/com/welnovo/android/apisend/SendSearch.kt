/*
 * Holds search and page as non-null strings, so page is typed as text rather than a number.
 */
package com.welnovo.android.apisend

data class SendSearch(
        val search: String,
        val page: String
)
