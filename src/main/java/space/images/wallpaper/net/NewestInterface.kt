package space.images.wallpaper.net

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import space.images.wallpaper.models.image_video.Image

interface NewestInterface {
    @GET("search?media_type=image")
    fun getImages2(
        @Query("year_start") yearStart: String,
        @Query("year_end") yearEnd: String,
        @Query("center") center: String,
        @Query("page") page: String
    ): Call<Image>

    companion object {
        fun create(): NewestInterface =
            NetHelper.retrofit(IMAGES_URL).create(NewestInterface::class.java)
    }
}
