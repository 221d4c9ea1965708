/*
 * Bus event carrying a single integer position and no other data.
 */
package space.images.wallpaper.bus

class ShowApodDetails(val position: Int)
