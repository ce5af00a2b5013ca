/*
 * The lower-case constant names are used as they are; for example, th gives the segment "th".
 */
package com.welnovo.android.config

/**
 * The app's languages; the name is the server's {lang} path segment and the stored "lang" setting.
 */
enum class LANGUAGE {
    th, cn
}
