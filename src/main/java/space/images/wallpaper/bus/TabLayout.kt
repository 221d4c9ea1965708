/*
 * Bus event carrying one boolean, hide, with no default value.
 */
package space.images.wallpaper.bus

class TabLayout(val hide: Boolean)
