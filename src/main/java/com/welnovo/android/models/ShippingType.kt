package com.welnovo.android.models

/**
 * A domestic carrier. is_quick_show "0" lists it in the carrier spinner, anything else gives it one
 * of the quick checkboxes.
 */
data class ShippingType(
    val id: String,
    val is_quick_show: String,
    val name: String
) {
    /**
     * The 17-value form of the list row that the screen builds its "please select" entry with.
     * Only the 6th (id), 10th (name) and 15th (is_quick_show) values are kept; which positions
     * carry these is inferred from that entry.
     */
    constructor(
        v1: String, v2: String, v3: String, v4: String, v5: String, id: String, v7: String,
        v8: String, v9: String, name: String, v11: String, v12: String, v13: String, v14: String,
        is_quick_show: String, v16: String, v17: String
    ) : this(id, is_quick_show, name)
}
