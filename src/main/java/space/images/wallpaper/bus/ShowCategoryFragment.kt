/*
 * Bus event carrying a category string and a search flag defaulting false.
 */
package space.images.wallpaper.bus

class ShowCategoryFragment(val category: String, val search: Boolean = false)
