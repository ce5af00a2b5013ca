/*
 * Wraps a list of BalanceType records with a message and error flag.
 */
package com.welnovo.android.models

public data class BalanceTypeBean(val message:String,
                            val isError:Boolean,
                            val obj:List<BalanceType>)
