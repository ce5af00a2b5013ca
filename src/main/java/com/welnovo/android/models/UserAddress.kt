package com.welnovo.android.models

/**
 * An address row of user/address/{user} has the UserShipping shape.
 */
typealias UserAddress = UserShipping
