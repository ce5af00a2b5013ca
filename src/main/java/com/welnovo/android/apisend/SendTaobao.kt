/*
 * Immutable holder of two credential pairs, two remarks and order and price lists, where only
 * submit_remark may be null.
 */
package com.welnovo.android.apisend

data class SendTaobao (
    val username: String,
    val password: String,
    val taobao_name: String,
    val taobao_password: String,
    val submit_remark: String?,
    val remark: String,
    val order: List<String>,
    val price: List<String>
)
