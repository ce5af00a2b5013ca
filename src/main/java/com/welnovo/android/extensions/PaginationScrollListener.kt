/*
 * Subclasses report loading and last-page state and fetch the page. onScrolled calls loadMoreItems
 * only when both states are false and the last row is on screen.
 */
package com.welnovo.android.extensions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when a list is scrolled to its last row, unless a page is loading or the
 * last page has come.
 */
abstract class PaginationScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // RecyclerView also calls onScrolled with 0, 0 after a layout. So a first page that fits
        // on screen asks for the next page without any scrolling.
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        // For example, with 20 rows, the first visible row at 14 and 6 rows visible, 6 + 14
        // reaches 20 and a page is loaded. A position of -1 never loads.
        if (!isLoading() && !isLastPage() && firstVisibleItemPosition >= 0 &&
            visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
            loadMoreItems()
        }
    }

    abstract fun isLastPage(): Boolean

    abstract fun isLoading(): Boolean

    abstract fun loadMoreItems()
}

/**
 * Run when a next page's request has ended: a page that did not come still has its loading row (the
 * null entry that loadMoreItems added) last. That row goes and true is returned, so the caller steps
 * its page back and the next scroll asks for the same page again.
 */
fun <T> RecyclerView.Adapter<*>.dropLoadingRow(data: MutableList<T?>?): Boolean {
    // A null list, an empty list or a list ending in real data is left alone and returns false.
    if (data.isNullOrEmpty() || data.last() != null) return false
    data.removeAt(data.size - 1)
    notifyDataSetChanged()
    return true
}
