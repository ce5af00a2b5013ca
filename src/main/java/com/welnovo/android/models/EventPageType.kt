/*
 * Mall is its only value, so every banner page has that type.
 */
package com.welnovo.android.models

/**
 * The banner pages on the home screen.
 */
enum class EventPageType {
    Mall
}
