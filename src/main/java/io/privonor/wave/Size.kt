package io.privonor.wave

/**
 * Represents a width and a height.
 *
 * @param width The width.
 * @param height The height.
 */
public data class Size(
    val width: Int = 0,
    val height: Int = 0
) {

    /**
     * Square sizes count as portrait, so toLandscape swaps a square into an identical size.
     */
    val isPortrait = width <= height

    /**
     * Height is clamped to 1 to avoid dividing by zero, e.g. Size(300, 0) gives 300.0.
     */
    val aspectRatio: Double = width.toDouble() / maxOf(height, 1)

    fun swapDimensions(): Size {
        return Size(height, width)
    }

    fun toLandscape(): Size {
        return if (isPortrait) {
            swapDimensions()
        } else {
            this
        }
    }

    fun toPortrait(): Size {
        return if (isPortrait) {
            this
        } else {
            swapDimensions()
        }
    }
}
