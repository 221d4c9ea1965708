package space.images.wallpaper.models.image_video

/**
 * Favourites compare items with ==, so both lists take part in equality.
 */
data class Item(
    val data: List<Data>,
    val links: List<Link>
)
