/*
 * Holds a three-axis position as x, y and z doubles, compared by value.
 */
package space.images.wallpaper.models.image_video

data class LunarJ2000Position(
    val x: Double,
    val y: Double,
    val z: Double
)
