/*
 * Holds three strings for one link: its href, rel and render values.
 */
package space.images.wallpaper.models.image_video

data class Link(
    val href: String,
    val rel: String,
    val render: String
)
