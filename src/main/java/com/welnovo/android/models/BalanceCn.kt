/*
 * Holds one balance record as nineteen read-only properties, all Strings, where only link and
 * ref_id_2 may be null; being a data class, it gets equals, hashCode, copy and toString built from
 * every property.
 */
package com.welnovo.android.models

/**
 * amount and remain are typed as String, so a caller must parse them before doing any arithmetic.
 */
public data class BalanceCn (val amount:String,
                           val balance_no:String,
                           val create_by:String,
                           val create_date:String,
                           val create_time:String,
                           val detail:String,
                           val id:String,
                           val is_delete:String,
                           val link:String?,
                           val mod_by:String,
                           val mod_date:String,
                           val name:String,
                           val prefix:String,
                           val prefix_ref_id:String,
                           val ref_id_2:String?,
                           val remain:String,
                           val type:String,
                           val types:String,
                           val user:String )
