package com.welnovo.android.models

/**
 * Data class representing a UserShipping list response.
 *
 * @property obj A list of UserShipping objects.
 * @property message A message returned in the response.
 * @property isError A boolean value indicating whether the response contains an error.
 */
data class UserShippingBean(
        val message: String,
        val isError: Boolean,
        val obj: List<UserShipping>
)
