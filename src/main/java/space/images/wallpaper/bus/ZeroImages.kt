package space.images.wallpaper.bus

/**
 * Bus event with no fields; posting an instance is the whole message.
 */
class ZeroImages
