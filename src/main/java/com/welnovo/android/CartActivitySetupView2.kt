package com.welnovo.android

/**
 * The scope of CartActivity.setupView that the shipping-mode sheet works in: its listeners
 * (CartActivityShipListener) reach the activity through it.
 */
class CartActivitySetupView2(val activity: CartActivity)
