package space.images.wallpaper.net

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import space.images.wallpaper.models.image_video.Apod

interface ApodInterface {
    @GET("planetary/apod")
    fun getImages(@Query("date") date: String, @Query("api_key") apiKey: String): Call<Apod>

    companion object {
        fun create(): ApodInterface =
            NetHelper.retrofit("https://api.nasa.gov/").create(ApodInterface::class.java)
    }
}
