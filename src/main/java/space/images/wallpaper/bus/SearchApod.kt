package space.images.wallpaper.bus

class SearchApod(val date: String)
