package space.images.wallpaper.models.image_video

data class EpicItem(
    val date: String
)
