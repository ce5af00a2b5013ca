/*
 * Handles a tap on a text option by toggling it as the only selected entry in the adapter's list.
 * It writes "id|value", or an empty string when deselected, into send.color for type 0 or
 * send.size otherwise, then calls updateSku and redraws all rows.
 */
package com.welnovo.android

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OptionTextClickListener(private val adapter: ModalCartAdd.OptionalAdapter,private val holder: RecyclerView.ViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (holder.adapterPosition < 0 || holder.adapterPosition >= adapter.data.size) return

        val option = adapter.data[holder.adapterPosition]
        val status = option.isSelect
        for (op in adapter.data) {
            op.isSelect = false
        }
        // Because status was read before the reset, a second tap on the same option leaves nothing
        // selected.
        option.isSelect = !status

        //save in object
        if (adapter.type == 0) {
            adapter.modalCartAdd.send.color = if (option.isSelect) {
                "${option.id}|${option.value}"
            } else ""
        } else {
            adapter.modalCartAdd.send.size = if (option.isSelect) {
                "${option.id}|${option.value}"
            } else ""
        }

        adapter.modalCartAdd.updateSku()
        adapter.notifyDataSetChanged()
    }
}
