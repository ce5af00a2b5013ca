/*
 * Carries account credentials, a total, a remark and an optional base64 string as one payload.
 */
package com.welnovo.android.apisend

data class SendAlipay(
  val username: String,
  val password: String,
  val total: String,
  val remark: String,
  val taobao_id: String,
  val taobao_password: String,
  val alipay_id: String,
  val alipay_password: String,
  val password_alipay: String,
  val base64: String?
)
