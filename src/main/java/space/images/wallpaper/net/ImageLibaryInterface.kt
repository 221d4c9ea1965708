package space.images.wallpaper.net

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import space.images.wallpaper.models.image_video.Image

interface ImageLibaryInterface {
    @GET("search?media_type=image")
    fun getImagesQ(
        @Query("q") q: String,
        @Query("year_start") yearStart: String,
        @Query("year_end") yearEnd: String,
        @Query("center") center: String
    ): Call<Image>

    @GET("search?media_type=image")
    fun getImagesK(
        @Query("keywords") keywords: String,
        @Query("year_start") yearStart: String,
        @Query("year_end") yearEnd: String,
        @Query("center") center: String
    ): Call<Image>

    @GET("search")
    fun getVideos(
        @Query("media_type") mediaType: String,
        @Query("year_start") yearStart: String,
        @Query("year_end") yearEnd: String,
        @Query("center") center: String
    ): Call<Image>

    companion object {
        fun create(): ImageLibaryInterface =
            NetHelper.retrofit(IMAGES_URL).create(ImageLibaryInterface::class.java)
    }
}

internal const val IMAGES_URL = "https://images-api.nasa.gov/"
