package com.welnovo.android.models

/**
 * Data class representing a UserShipping list response.
 *
 * @property obj A list of UserShipping objects.
 * @property Message A message returned in the response.
 * @property isError A boolean value indicating whether the response contains an error.
 */
data class UserShippingBean(
        val Message: String,
        val isError: Boolean,
        val obj: List<UserShipping>
)
