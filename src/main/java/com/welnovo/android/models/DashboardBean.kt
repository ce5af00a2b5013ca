package com.welnovo.android.models

/**
 * Envelope carrying the account page's Dashboard.
 */
data class DashboardBean(
    val message: String,
    val isError: Boolean,
    val obj: Dashboard
)
