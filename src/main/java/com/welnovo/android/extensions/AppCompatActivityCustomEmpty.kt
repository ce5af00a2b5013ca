package com.welnovo.android.extensions

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens shown before login (start-up, login, register): a plain AppCompatActivity.
 */
open class AppCompatActivityCustomEmpty : AppCompatActivity()
