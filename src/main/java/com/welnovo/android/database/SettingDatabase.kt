/*
 * The constructor's key parameter is read back through the name property.
 */
package com.welnovo.android.database

/**
 * One row of the local settings table: its name (the key) and value.
 */
class SettingDatabase(key: String, val value: String) {
    val name: String = key
}
