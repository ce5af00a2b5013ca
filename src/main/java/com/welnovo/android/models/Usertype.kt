package com.welnovo.android.models

/**
 * Data class representing a Usertype.
 *
 * @property id Usertype ID.
 * @property name Usertype name.
 * @property create_by Created by.
 * @property create_date Creation date.
 * @property mod_by Modified by.
 * @property mod_date Modification date.
 * @property is_show Is visible.
 * @property is_delete Is delete.
 * @property is_default Is default.
 */
data class Usertype(
    val child: String,
    val create_by: String,
    val create_date: String,
    val id: String,
    val is_default: String,
    val is_delete: String,
    val is_show: String,
    val mod_by: String,
    val mod_date: String,
    val name: String
)
