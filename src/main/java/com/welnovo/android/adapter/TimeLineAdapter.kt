/*
 * Binds a list of PaymentTimeline entries to RecyclerView rows, each showing a TimelineView
 * marker, an optional date and a detail text. The view type comes from the row's position relative
 * to the item count. The holder passes that type to initLine, so each row's line is set up for its
 * place in the list. On bind, the entry's status code picks the marker drawable and its tint.
 */
package com.welnovo.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.vipulasri.timelineview.TimelineView
import com.welnovo.android.R
import com.welnovo.android.utils.VectorDrawableUtils

class TimeLineAdapter(private val mFeedList: List<PaymentTimeline>) : RecyclerView.Adapter<TimeLineAdapter.TimeLineViewHolder>() {
  override fun getItemViewType(position: Int): Int {
    return TimelineView.getTimeLineViewType(position, itemCount)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
    return TimeLineViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_timeline, parent, false), viewType
    )
  }

  override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
    val timeline = mFeedList[position]
    // Status 0 gives the inactive marker tinted gray, and 1 the active marker in the primary
    // color; any other value falls to the plain marker, also in the primary color.
    if (timeline.status == 0){
      setMarker(holder, R.drawable.ic_marker_inactive, R.color.colorBackgroundGray)
    }else if (timeline.status == 1){
      setMarker(holder, R.drawable.ic_marker_active, R.color.colorPrimary)

    }else{
      setMarker(holder, R.drawable.ic_marker, R.color.colorPrimary)

    }


    // An empty date hides the view with GONE, so it takes no space; VISIBLE is set again because a
    // recycled holder may have been hidden earlier.
    if (timeline.date.isNotEmpty()) {
      holder.date.visibility = View.VISIBLE
      holder.date.text = timeline.date
    } else holder.date.visibility = View.GONE
    holder.message.text = timeline.detail
  }

  private fun setMarker(
      holder: TimeLineViewHolder,
      drawableResId: Int,
      colorFilter: Int
  ) {
    // Resolves the color resource to a color int first, then passes it with the drawable id to
    // VectorDrawableUtils.
    holder.timeline.setMarker(
        VectorDrawableUtils.getDrawable(
            holder.itemView.context, drawableResId,
            ContextCompat.getColor(holder.itemView.context, colorFilter)
        )
    )
  }

  override fun getItemCount(): Int {
    return mFeedList.size
  }

  inner class TimeLineViewHolder(
      itemView: View,
      viewType: Int
  ) : RecyclerView.ViewHolder(itemView) {
    val date: TextView
    val message: TextView
    val timeline: TimelineView

    init {
      date = itemView.findViewById(R.id.text_timeline_date)
      message = itemView.findViewById(R.id.text_timeline_title)
      timeline = itemView.findViewById(R.id.timeline)
      timeline.initLine(viewType)
    }
  }
}
