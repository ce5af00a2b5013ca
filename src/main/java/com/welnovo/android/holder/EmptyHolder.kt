/*
 * Wraps one inflated empty-state row for a RecyclerView and looks up its container, image, message
 * and button once, so an adapter can bind them without repeated lookups.
 */
package com.welnovo.android.holder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welnovo.android.R

/**
 * The empty-state row of the lists (R.layout.list_empty), which holds every one of these views.
 */
class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Unlike the other three views, layout is a var and can be reassigned after construction.
     */
    var layout: LinearLayout
    val image: ImageView
    val text: TextView
    val action: Button

    init {
        layout = itemView.findViewById(R.id.mLayout)
        image = itemView.findViewById(R.id.mImageEmpty)
        text = itemView.findViewById(R.id.mTextEmpty)
        action = itemView.findViewById(R.id.mEmptyAction)
    }
}
