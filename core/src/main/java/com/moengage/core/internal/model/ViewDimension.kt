package com.moengage.core.internal.model

/**
 * Encapsulates the width and height of a view.
 *
 * [width] Denotes width of view in pixel(px).
 *
 * [height] Denotes height of view in pixel(px).
 */
class ViewDimension(
    @JvmField val width: Int,
    @JvmField var height: Int
) {
    /**
     * Not a data class: equality is by reference, and height may change.
     */
    override fun toString(): String {
        return "ViewDimension(width=$width, height=$height)"
    }
}
