package com.welnovo.android

/**
 * The scope of a cart row's delete click in CartActivity.CartAdapter.onBindViewHolder: its inner
 * steps (CartAdapterOnBindViewHolder4_1 …) reach the adapter through it.
 */
internal class CartAdapterOnBindViewHolder4 constructor(val adapter: CartActivity.CartAdapter)
