package com.welnovo.android.models

/**
 * One named text: name is the key, resource the text shown.
 */
data class Resource(
    val name: String,
    val resource: String
)

/**
 * The role list sends the same name/resource pairs (menu key and its title).
 */
typealias ResourceData = Resource
