/*
 * Holds one timeline row: date and detail text fixed, status code changeable after construction.
 */
package com.welnovo.android.adapter

class PaymentTimeline(date: String = "", detail: String = "", status: Int = 0) {
    val date: String
    val detail: String
    var status: Int

    init {
        this.date = date
        this.detail = detail
        this.status = status
    }
}
