/*
 * Function object returning true only for text with no characters.
 */
package com.welnovo.android

object EmptyTextCheck : (String) -> Boolean {
    override fun invoke(txt: String): Boolean {
        return txt == ""
    }
}
