/*
 * Compares menu items only by no, so equal no values compare as equal.
 */
package com.welnovo.android.config

import com.welnovo.android.models.MenuItem

class MenuSortComparator: Comparator<MenuItem> {
    override fun compare(first: MenuItem, second: MenuItem): Int {
        // Ascending by no.
        return compareValues(first.no, second.no)
    }
}
