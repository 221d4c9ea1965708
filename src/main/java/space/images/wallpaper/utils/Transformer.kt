/*
 * Lower bounds for page scale and opacity during swipe transitions.
 */
package space.images.wallpaper.utils

internal const val MIN_SCALE = 0.85f
internal const val MIN_ALPHA = 0.5f
