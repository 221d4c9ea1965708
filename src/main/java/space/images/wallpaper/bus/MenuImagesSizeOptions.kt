/*
 * Bus event carrying one boolean flag, on, with no default.
 */
package space.images.wallpaper.bus

class MenuImagesSizeOptions(val on: Boolean)
