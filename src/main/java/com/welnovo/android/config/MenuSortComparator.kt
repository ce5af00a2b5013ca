package com.welnovo.android.config

import com.welnovo.android.models.MenuItem

class MenuSortComparator<T>: Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Both items must be MenuItem or the cast throws; ascending by no.
        return compareValues((first as MenuItem).no, (second as MenuItem).no)
    }
}
