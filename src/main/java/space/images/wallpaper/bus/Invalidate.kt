/*
 * Bus event with no fields; its type alone is the signal.
 */
package space.images.wallpaper.bus

class Invalidate
