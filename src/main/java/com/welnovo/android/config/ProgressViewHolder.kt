/*
 * Wraps the loading row's view and looks up its progress bar once, when the holder is created.
 */
package com.welnovo.android.config

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.welnovo.android.R

/**
 * The "loading more" row of the paged lists (R.layout.progressbar).
 */
class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
}
