/*
 * Bus event with one afterScroll flag, which defaults to false.
 */
package space.images.wallpaper.bus

class GetFromNet(val afterScroll: Boolean = false)
