package com.welnovo.android.models

/**
 * Data class representing a Usertype list response.
 *
 * @property obj A list of Usertype objects.
 * @property message A message returned in the response.
 * @property isError A boolean value indicating whether the response contains an error.
 */
data class UsertypeBean(
    val message: String,
    val isError: Boolean,
    val obj: List<Usertype>
)
