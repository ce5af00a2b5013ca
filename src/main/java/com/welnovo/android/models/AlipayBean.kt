package com.welnovo.android.models

/**
 * isError flags a failed request, message carries its text, and obj holds the records.
 */
data class AlipayBean(
	val message: String,
	val isError: Boolean,
	val obj: List<Alipay>
)
