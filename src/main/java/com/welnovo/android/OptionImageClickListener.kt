/*
 * Handles a tap on an image option in the ModalCartAdd option list. It toggles the tapped option
 * as the only selected entry and loads either that option's image or the product's main image into
 * mImageMain. It then records the choice as "id|value" in send.color for list type 0, or in
 * send.size otherwise. Finally it calls updateSku and redraws the list.
 */
package com.welnovo.android

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welnovo.android.config.Center

class OptionImageClickListener(private val adapter: ModalCartAdd.OptionalAdapter, private val holder: RecyclerView.ViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A negative position means the holder is not bound, so a stale tap is ignored instead of
        // indexing out of range.
        if (holder.adapterPosition < 0 || holder.adapterPosition >= adapter.data.size) return
        val option = adapter.data[holder.adapterPosition]
        val status = option.isSelect
        // Clearing every option keeps at most one selected, and status is read first so tapping
        // the selected option deselects it.
        for (op in adapter.data) {
            op.isSelect = false
        }
        option.isSelect = !status

        //set image main
        if (option.isSelect) {
            adapter.modalCartAdd.mainImage = option.value
            val imageView = adapter.modalCartAdd.view!!.findViewById<ImageView>(R.id.mImageMain)
            Glide.with(imageView.context).load(Center.adjustUrlImage(option.value)).into(adapter.modalCartAdd.view!!.findViewById<ImageView>(R.id.mImageMain))
        } else {
            // With nothing selected, the main image falls back to the product's main_image, or an
            // empty string when product is null.
            adapter.modalCartAdd.mainImage = adapter.modalCartAdd.product?.main_image ?: ""
            val imageView = adapter.modalCartAdd.view!!.findViewById<ImageView>(R.id.mImageMain)
            Glide.with(imageView.context).load(Center.adjustUrlImage(adapter.modalCartAdd.product?.main_image)).into(adapter.modalCartAdd.view!!.findViewById<ImageView>(R.id.mImageMain))
        }

        //save in object
        if (adapter.type == 0) {
            // Example: option id 3 with value "a.jpg" stores "3|a.jpg".
            adapter.modalCartAdd.send.color = if (option.isSelect) {
                "${option.id}|${option.value}"
            } else ""
        } else {
            adapter.modalCartAdd.send.size = if (option.isSelect) {
                "${option.id}|${option.value}"
            } else ""
        }

        // updateSku runs after send holds the new choice, and every row is redrawn because any
        // option's isSelect may have changed.
        adapter.modalCartAdd.updateSku()
        adapter.notifyDataSetChanged()
    }
}
