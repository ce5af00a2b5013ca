package com.welnovo.android

/**
 * The reply to the delete sent by CartAdapterOnBindViewHolder4_1; its failure piece is
 * CartAdapterOnBindViewHolder4_1_2_onFailure_1.
 */
internal class CartAdapterOnBindViewHolder4_1_2 constructor(val outer: CartAdapterOnBindViewHolder4_1)
