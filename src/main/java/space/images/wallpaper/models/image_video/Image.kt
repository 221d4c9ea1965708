package space.images.wallpaper.models.image_video

/**
 * The image library's search answer.
 */
data class Image(
    val collection: Collection
)
