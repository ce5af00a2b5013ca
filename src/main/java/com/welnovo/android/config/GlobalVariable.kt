/*
 * Gives each SQL name a single spelling, so queries and the shipped database file must agree with
 * these texts.
 */
package com.welnovo.android.config

/**
 * Names of the local database file (copied from assets), its tables and columns.
 */
object GlobalVariable {
    const val DATABASE_NAME = "welnovo.db"

    const val TABLE_USERLOGIN = "userlogin"
    const val TABLE_RECENT = "recent"
    const val TABLE_SETTINGS = "settings"
    const val TABLE_RESOURCE = "resource"

    const val COLUMN_USERID = "userid"
    const val COLUMN_USERNAME = "username"
    const val COLUMN_PASSWORD = "password"
    const val COLUMN_ROLE = "role"
    const val COLUMN_USERLOGIN_NAME = "name"
    const val COLUMN_ADDRESS = "address"
    const val COLUMN_PHONE = "phone"

    const val COLUMN_ID = "id"
    const val COLUMN_PRODUCT_NAME = "product_name"
    const val COLUMN_MAIN_IMAGE = "main_image"
    const val COLUMN_URL = "url"
    const val COLUMN_YUAN = "yuan"
    const val COLUMN_BAHT = "baht"

    /**
     * COLUMN_NAME and COLUMN_USERLOGIN_NAME hold the same text, so either one names a column
     * called name.
     */
    const val COLUMN_NAME = "name"
    const val COLUMN_VALUE = "value"
    const val COLUMN_RESOURCE = "resource"
}
