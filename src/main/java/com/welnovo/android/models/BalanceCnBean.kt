/*
 * Wraps a list of BalanceCn records with a message, currency and error flag.
 */
package com.welnovo.android.models

public data class BalanceCnBean(val message:String,
                            val currency:String,
                            val isError:Boolean,
                            val obj:List<BalanceCn>)
