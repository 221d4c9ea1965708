/*
 * Wraps a single integer count, total_hits, in a data class compared by value.
 */
package space.images.wallpaper.models.image_video

data class Metadata(
    val total_hits: Int
)
