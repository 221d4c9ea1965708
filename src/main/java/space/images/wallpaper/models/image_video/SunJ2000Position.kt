package space.images.wallpaper.models.image_video

/**
 * Holds x, y and z as doubles, with equality and copy generated by the data class.
 */
data class SunJ2000Position(
    val x: Double,
    val y: Double,
    val z: Double
)
