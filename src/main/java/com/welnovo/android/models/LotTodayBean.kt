package com.welnovo.android.models

/**
 * Today's lot texts for the three home cards (an empty text hides its card) and their
 * background colours ("#RRGGBB").
 */
data class LotTodayBean(
    val message: String,
    val isError: Boolean,
    val color: String,
    val color2: String,
    val color3: String,
    val str: String,
    val str2: String,
    val str3: String
)
