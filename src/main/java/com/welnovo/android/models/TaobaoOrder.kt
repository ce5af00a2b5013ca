/*
 * A mutable holder filled as the user types; both fields start empty.
 */
package com.welnovo.android.models

/**
 * One order line being entered for a Taobao purchase: order number and yuan price as typed.
 */
class TaobaoOrder {
    var order: String = ""
    var price: String = ""
}
