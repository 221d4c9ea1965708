/*
 * Holds one link's href, prompt and rel strings as read-only properties that are compared by
 * value.
 */
package space.images.wallpaper.models.image_video

data class LinkX(
    val href: String,
    val prompt: String,
    val rel: String
)
