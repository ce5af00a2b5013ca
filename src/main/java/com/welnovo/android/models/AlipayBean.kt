package com.welnovo.android.models

/**
 * isError flags a failed request, Message carries its text, and obj holds the records.
 */
data class AlipayBean(
	val Message: String,
	val isError: Boolean,
	val obj: List<Alipay>
)
