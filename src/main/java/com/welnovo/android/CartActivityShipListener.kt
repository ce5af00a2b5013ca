/*
 * Handles choosing the ship option in the bottom sheet. It shows the ship image, sets catex to
 * Center.getShipping for code "1", and stores "1" in activity.ship, which the checkout request
 * sends. It then closes the sheet.
 */
package com.welnovo.android

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welnovo.android.config.Center
import com.welnovo.android.extensions.BottomSheetDialogCustom

class CartActivityShipListener(private val parent: CartActivitySetupView2,private val dialog: BottomSheetDialogCustom) :View.OnClickListener {
    override fun onClick(p0: View?) {
        val mtcShip = parent.activity.findViewById<ImageView>(R.id.mtcShip)
        mtcShip.setImageResource(R.drawable.ship)
        val catex= parent.activity.findViewById<TextView>(R.id.catex)
        catex.text = Center.getShipping(parent.activity.applicationContext,"1")
        parent.activity.ship = "1"
        dialog.dismiss()
    }
}
