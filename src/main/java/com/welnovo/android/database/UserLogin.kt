/*
 * Immutable holder for the one stored login row; password holds the stored value, which
 * userloginSave encrypted before inserting.
 */
package com.welnovo.android.database

class UserLogin(userid: String, username: String, password: String, role: String, name: String, address: String, phone: String) {
    val userid: String = userid
    val username: String = username
    val password: String = password
    val role: String = role
    val name: String = name
    val address: String = address
    val phone: String = phone
}
