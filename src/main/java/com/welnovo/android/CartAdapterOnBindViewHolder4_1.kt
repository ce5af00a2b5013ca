package com.welnovo.android

/**
 * The confirmed step of a cart row's delete (inside CartAdapterOnBindViewHolder4); its progress
 * piece is CartAdapterOnBindViewHolder4_1_1.
 */
internal class CartAdapterOnBindViewHolder4_1 constructor(val outer: CartAdapterOnBindViewHolder4)
