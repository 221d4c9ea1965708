/*
 * Has the same x, y, z double shape as LunarJ2000Position, but is a separate type.
 */
package space.images.wallpaper.models.image_video

data class LunarJ2000PositionX(
    val x: Double,
    val y: Double,
    val z: Double
)
