package space.images.wallpaper.models.image_video

/**
 * keywords and secondary_creator are missing from many entries, so both may be null.
 */
data class Data(
    val nasa_id: String,
    val title: String,
    val description: String,
    val date_created: String,
    val media_type: String,
    val keywords: List<String>?,
    val secondary_creator: String?
)
