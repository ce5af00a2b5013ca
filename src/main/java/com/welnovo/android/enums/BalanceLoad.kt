/*
 * Enum with two fixed constants, DEFAULT and CN, and no other behavior.
 */
package com.welnovo.android.enums

enum class BalanceLoad {
    DEFAULT, CN
}
