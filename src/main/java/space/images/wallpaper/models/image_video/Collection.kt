package space.images.wallpaper.models.image_video

data class Collection(
    val items: MutableList<Item>,
    val metadata: Metadata
)
