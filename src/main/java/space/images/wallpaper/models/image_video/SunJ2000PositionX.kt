package space.images.wallpaper.models.image_video

/**
 * Mirrors SunJ2000Position field for field, yet is a separate type.
 */
data class SunJ2000PositionX(
    val x: Double,
    val y: Double,
    val z: Double
)
