package com.welnovo.android.models

/**
 * One choice in an option list: id (the option's type code), the shown value, two extra values
 * (e.g. stock and price of a mall item) and whether it is selected.
 */
class OptionSelect(
    val id: String,
    val value: String,
    val subValue: String,
    val subValue2: String,
    var isSelect: Boolean
) {
    /**
     * The product options call the id their type.
     */
    val type: String
        get() = id
}
