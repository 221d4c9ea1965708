package space.images.wallpaper.models.image_video

/**
 * One APOD entry, with the field names of the service's JSON.
 */
data class Apod(
    val date: String,
    val explanation: String,
    val media_type: String,
    val title: String,
    val url: String
)
