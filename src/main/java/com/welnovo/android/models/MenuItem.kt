/*
 * Mutable menu entry holding a number, an optional Int image, a name, a resource string and an
 * isComing flag, filled in by one of three constructors.
 */
package com.welnovo.android.models

class MenuItem {
    var no = 0

    var image: Int? = null

    var name: String = ""

    var resource: String = ""

    var isComing = false

    /**
     * With no resource given, resource copies name and isComing keeps its default false.
     */
    constructor(no: Int, image: Int?, name: String) {
        this.no = no
        this.image = image
        this.name = name
        this.resource = name
    }

    constructor(no: Int, image: Int?, name: String, resource: String, isComing: Boolean) {
        this.no = no
        this.image = image
        this.name = name
        this.resource = resource
        this.isComing = isComing
    }

    /**
     * As in the first constructor, resource copies name, but isComing is set by the caller.
     */
    constructor(no: Int, image: Int?, name: String, isComing: Boolean) {
        this.no = no
        this.image = image
        this.name = name
        this.resource = name
        this.isComing = isComing
    }
}
