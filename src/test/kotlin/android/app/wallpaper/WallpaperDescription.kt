package android.app.wallpaper

/** SDK 36 type that Robolectric's ShadowWallpaperManager names; absent from the SDK 35 jar. */
class WallpaperDescription
