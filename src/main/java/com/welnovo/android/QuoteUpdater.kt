/*
 * Stores the given text as the quote of the wrapped TrackAll.
 */
package com.welnovo.android

import com.welnovo.android.models.TrackAll

class QuoteUpdater(private val all: TrackAll) : (String) -> Unit
{
    override fun invoke(text: String) {
        all.quote = text
    }
}
