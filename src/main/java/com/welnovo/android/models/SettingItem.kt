/*
 * Holds one settings row with a key, an image id, a resource and a value; the constructor's name
 * argument is stored in resource.
 */
package com.welnovo.android.models

class SettingItem(key: String, image: Int, name: String, value: String) {
    var key: String = ""
    var image: Int? = null
    var resource: String = ""
    var value: String = ""

init {
    this.key = key
    this.image = image
    this.resource = name
    this.value = value
}

}
