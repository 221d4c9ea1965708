/*
 * Fetches image, video and APOD data through Retrofit services and puts the results into
 * RecyclerView adapters, keeping the loaded lists in shared fields that other code reads. Image
 * and video loads send one request per year and count answers in imageCount until every year has
 * replied, while the newest load walks pages down one at a time, collecting into newestList. Each
 * image load makes a fresh list and stores it in loadingItems, and each callback compares its own
 * list with that field, so answers from a superseded load are dropped. APOD loads send one request
 * per date and retry once with a second decoded key when the body is null. Retrofit on Android
 * runs enqueue callbacks on the main thread, so the counters and lists are changed from one
 * thread.
 */
package space.images.wallpaper.net

import android.app.Activity
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import space.images.wallpaper.R
import space.images.wallpaper.bus.ZeroImages
import space.images.wallpaper.image_video.ApodCategoryAdapter
import space.images.wallpaper.image_video.ImageCategoryAdapter
import space.images.wallpaper.menu.MenuHelper
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.models.image_video.Image
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.utils.Comparator
import space.images.wallpaper.utils.ListCreator

object NetHelper {

    /**
     * Shown list of the current image category; a normal load replaces it with that load's list, a
     * scroll load appends to it, and the scroll step reads its size.
     */
    var images: MutableList<Item> = mutableListOf()
    /**
     * APOD list last shown by the list-building toRecyclerView overloads; the single-response
     * overload looks up the searched entry in it.
     */
    var apods: MutableList<Apod> = mutableListOf()
    /**
     * Gathers items from every page of a newest load; it is cleared when such a load starts and
     * copied, without duplicates, into that load's list at the end.
     */
    internal val newestList: MutableList<Item> = mutableListOf()
    /**
     * Answers received so far for the current per-year load, compared with the number of years to
     * know when all have replied.
     */
    private var imageCount = 0
    /** The list the latest image load fills; answers that a load left behind still brings are dropped. */
    private var loadingItems: MutableList<Item>? = null
    /**
     * Incremented for each APOD answer handled by the counting toRecyclerView overload and reset
     * by apodResponse.
     */
    private var apodCount = 0
    /**
     * First page a newest load asks for; pages run from here down to 0, so 8 requests are chained
     * one after another.
     */
    private const val maxPage = 7

    /**
     * The system property nasa.url, when set, points every service at one other base URL.
     */
    fun retrofit(defaultUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("nasa.url") ?: defaultUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Loads one category for each year from ListCreator.netYearsList. With newest or previousYear
     * set it switches to the paged newest load for the last year; otherwise it sends one request
     * per year at once and imagesToRecyclerView gathers the answers.
     */
    fun imagesResponseByYears(category: String, recyclerview: RecyclerView, progressBar: RelativeLayout, newest: Boolean = false, previousYear: Boolean = false, search: Boolean = false, nextAfterScroll: Boolean = false) {
        val allItems: MutableList<Item> = mutableListOf()
        val validYears = ListCreator.netYearsList(newest, previousYear, nextAfterScroll)
        // Resetting the counter and replacing loadingItems before any request is sent makes
        // earlier loads' callbacks return early, so they never add to this load's count.
        imageCount = 0
        loadingItems = allItems
        var planetId = 0
        if (newest || previousYear) {
            newestList.clear()
            newestResponse(validYears, maxPage, allItems, recyclerview, progressBar)
        } else {
            // Finds planetId: galaxy maps to 2, exoplanet to 3, and any other category to the
            // index of the matching name in planetsList2; with no match it stays 0.
            for (i in ListCreator.planetsList2(recyclerview.context).indices) {
                if (category == progressBar.context.getString(R.string.galaxy)) {
                    planetId = 2
                    break
                }
                if (category == progressBar.context.getString(R.string.exoplanet)) {
                    planetId = 3
                    break
                }
                if (category == ListCreator.planetsList2(recyclerview.context)[i]) {
                    planetId = i
                    break
                }
            }
            for (year in validYears) {
                // Ids 4 to 9 use getImagesK unless search is set, and every other id uses
                // getImagesQ; for example a category at index 5 of planetsList2 gives planetId 5
                // and so getImagesK.
                val call =
                    if (planetId in 4..9 && !search)
                        ImageLibaryInterface.create().getImagesK(category, year, year, "JPL")
                    else
                        ImageLibaryInterface.create().getImagesQ(category, year, year, "JPL")
                call.enqueue(object : Callback<Image> {
                    override fun onResponse(call: Call<Image>, response: Response<Image>) {
                        // This is an identity check, not equality: a different list in
                        // loadingItems means a later load has started, so this answer belongs to
                        // an old load.
                        if (allItems !== loadingItems) return
                        // A null body counts as an answer with no items, so the year still adds to
                        // the count.
                        if (response.body() != null) {
                            imagesToRecyclerView(allItems, response.body()!!.collection.items, validYears, recyclerview, progressBar, nextAfterScroll)
                        } else imagesToRecyclerView(allItems, mutableListOf(), validYears, recyclerview, progressBar, nextAfterScroll)
                    }

                    override fun onFailure(call: Call<Image>, t: Throwable) {
                        Log.e("net", t.toString())
                        // A failed year counts as an empty one, so the other years are still shown.
                        if (allItems === loadingItems)
                            imagesToRecyclerView(allItems, mutableListOf(), validYears, recyclerview, progressBar, nextAfterScroll)
                    }
                })
            }
        }
    }

    /**
     * Follows the same per-year flow as the image load, but for the video media type, and passes
     * video as true to both duplicate removal and the adapter.
     */
    fun videosResponseByYears(recyclerview: RecyclerView, progressBar: RelativeLayout, nextAfterScroll: Boolean = false) {
        val allItems: MutableList<Item> = mutableListOf()
        val validYears = ListCreator.netYearsList(false, false, nextAfterScroll)
        imageCount = 0
        loadingItems = allItems
        for (year in validYears) {
            ImageLibaryInterface.create().getVideos("video", year, year, "JPL").enqueue(object : Callback<Image> {
                override fun onResponse(call: Call<Image>, response: Response<Image>) {
                    if (allItems !== loadingItems) return
                    if (response.body() != null) {
                        imagesToRecyclerView(allItems, response.body()!!.collection.items,
                            validYears, recyclerview, progressBar, nextAfterScroll, true)
                    } else imagesToRecyclerView(allItems, mutableListOf(), validYears, recyclerview, progressBar, nextAfterScroll, true)
                }
                override fun onFailure(call: Call<Image>, t: Throwable) {
                    Log.e("net", t.toString())
                    if (allItems === loadingItems)
                        imagesToRecyclerView(allItems, mutableListOf(), validYears, recyclerview, progressBar, nextAfterScroll, true)
                }
            })
        }
    }

    /**
     * Fetches one page for the last year in yearsList and asks for the page below only after that
     * answer arrives, so page 7 leads to pages 6 down to 0 in turn. A null body or a failure ends
     * the chain early; unless a newer load has taken over, every chain ends in
     * newestToRecyclerView.
     */
    fun newestResponse(yearsList: List<String>, page: Int, imageList: MutableList<Item>,
                       recyclerview: RecyclerView, progressBar: RelativeLayout) {
        val year = yearsList.last()
        NewestInterface.create().getImages2(year, year, "JPL", page.toString()).enqueue(object : Callback<Image> {
            override fun onResponse(call: Call<Image>, response: Response<Image>) {
                if (imageList !== loadingItems) return
                if (response.body() != null) {
                    if (response.body()!!.collection.items.isNotEmpty()) {
                        for (item in response.body()!!.collection.items) {
                            newestList.add(item)
                        }
                    }
                    // Walk down through the pages until page 0, then show everything collected
                    if (page >= 1) {
                        newestResponse(yearsList, page - 1, imageList, recyclerview, progressBar)
                    }
                    else {
                        newestToRecyclerView(imageList, recyclerview, progressBar)
                    }
                } else newestToRecyclerView(imageList, recyclerview, progressBar)
            }
            override fun onFailure(call: Call<Image>, t: Throwable) {
                Log.e("net", t.toString())
                // A failed page ends the chain, and what the earlier pages brought is shown.
                if (imageList === loadingItems) newestToRecyclerView(imageList, recyclerview, progressBar)
            }
        })
    }

    /**
     * Sends one request per date from ListCreator.getDates, all at once, and shows the list again
     * after each answer. A null body triggers one retry with the other decoded string; if that
     * body is also null, an alert names the date and the list gathered so far is shown.
     */
    fun apodResponse(recyclerview: RecyclerView, activity: Activity, progressRl: RelativeLayout) {
        val apodList: MutableList<Apod> = mutableListOf()
        val apodDates = ListCreator.getDates()
        apodCount = 0
        for (date in apodDates) {
            ApodInterface.create().getImages(date, String(Base64.decode("QXF6Q01PNlNKbkZ3Z0JCakw0MmJnVnAzUVd2cktlb1Z5Tk05bTFmdg==", 0))).enqueue(object : Callback<Apod> {
                override fun onResponse(call: Call<Apod>, response: Response<Apod>) {
                    if (response.body() == null) {
                        // Retry with the second key
                        ApodInterface.create().getImages(date, String(Base64.decode("VElLRzVPc3FFc01EdTlJdExTVzV2NUNLS3J3Zlpjd2JmSVpwMTViYg==", 0))).enqueue(object : Callback<Apod> {
                            override fun onResponse(call: Call<Apod>, response: Response<Apod>) {
                                if (response.body() == null) {
                                    InternetHelper.showAlert(activity, activity.getString(R.string.limit_exceeded), DateUtils.localeDate(date, activity.applicationContext))
                                    toRecyclerView(apodList, recyclerview, progressRl)
                                }
                                else {
                                    toRecyclerView(apodList, response, recyclerview, progressRl)
                                }
                            }
                            override fun onFailure(call: Call<Apod>, t: Throwable) {
                                Log.e("netdemo", t.toString())
                            }
                        })
                    }
                    else {
                        toRecyclerView(apodList, response, recyclerview, progressRl)
                    }
                }
                // A network failure is only logged, so that date adds nothing to apodList and does
                // not redraw the list.
                override fun onFailure(call: Call<Apod>, t: Throwable) {
                    Log.e("net", t.toString())
                }
            })
        }
    }

    /**
     * Fetches a single date's APOD and merges it into the shown list through the single-response
     * toRecyclerView, which needs an ApodCategoryAdapter already set on the RecyclerView.
     */
    fun apodSearch(date: String, recyclerview: RecyclerView, activity: Activity) {
        ApodInterface.create().getImages(date, String(Base64.decode("QXF6Q01PNlNKbkZ3Z0JCakw0MmJnVnAzUVd2cktlb1Z5Tk05bTFmdg==", 0))).enqueue(object : Callback<Apod> {
            override fun onResponse(call: Call<Apod>, response: Response<Apod>) {
                if (response.body() == null) {
                    // A date later than a day ago has no entry yet
                    if (DateUtils.localeDate2(date, activity).time - Date().time > -86400000) {
                        InternetHelper.showAlert(activity, activity.getString(R.string.wrong_date), DateUtils.localeDate(date, activity.applicationContext))
                        return
                    }
                    // Retry with the second key
                    ApodInterface.create().getImages(date, String(Base64.decode("VElLRzVPc3FFc01EdTlJdExTVzV2NUNLS3J3Zlpjd2JmSVpwMTViYg==", 0))).enqueue(object : Callback<Apod> {
                        override fun onResponse(call: Call<Apod>, response: Response<Apod>) {
                            if (response.body() == null) {
                                InternetHelper.showAlert(activity, activity.getString(R.string.limit_exceeded), DateUtils.localeDate(date, activity.applicationContext))
                            }
                            else {
                                toRecyclerView(response, recyclerview)
                            }
                        }
                        override fun onFailure(call: Call<Apod>, t: Throwable) {
                            Log.e("netdemo", t.toString())
                        }
                    })
                }
                else {
                    toRecyclerView(response, recyclerview)
                }
            }
            override fun onFailure(call: Call<Apod>, t: Throwable) {
                Log.e("net", t.toString())
            }
        })
    }

    /**
     * Adds the body, which both callers have checked is not null, then sorts by date descending
     * and sets a new adapter over apodList, which apods now shares as the same list.
     */
    private fun toRecyclerView(apodList: MutableList<Apod>, response: Response<Apod>, recyclerview: RecyclerView, progress: RelativeLayout) {
        apodCount++
        apodList.add(response.body()!!)
        if (apodCount == apodList.size) {
            Comparator.sortApodDateDesc(apodList)
            apods = apodList
            recyclerview.adapter = ApodCategoryAdapter(apodList)
            progress.visibility = View.GONE
        }
    }

    /**
     * Shows apodList as gathered so far; it is used when both requests for a date came back with
     * no body.
     */
    private fun toRecyclerView(apodList: MutableList<Apod>, recyclerview: RecyclerView, progress: RelativeLayout) {
        Comparator.sortApodDateDesc(apodList)
        apods = apodList
        recyclerview.adapter = ApodCategoryAdapter(apodList)
        progress.visibility = View.GONE
    }

    /**
     * Adds the searched Apod through Comparator.addNoDuplicates, sorts apods, then gives the
     * adapter the list and the index of the entry equal to the body; if no entry is equal, setList
     * is not called.
     */
    private fun toRecyclerView(response: Response<Apod>, recyclerview: RecyclerView) {
        Comparator.addNoDuplicates(response.body()!!)
        Comparator.sortApodDateDesc(apods)
        for (i in 0 until apods.size) {
            if (apods[i] == response.body()) {
                (recyclerview.adapter as ApodCategoryAdapter).setList(apods, i)
            }
        }
    }

    /**
     * Merges one year's items into allItems with duplicates removed. After the last answer, a
     * normal load makes allItems the shown images and builds a new adapter, while a scroll load
     * appends to images and notifies the existing adapter.
     */
    internal fun imagesToRecyclerView(allItems: MutableList<Item>, items: MutableList<Item>, years: List<String>,
                             recyclerview: RecyclerView, progress: RelativeLayout, afterScroll: Boolean, video: Boolean = false) {
        // One counter is shared by every year's request and reset at the start of each load. The
        // list is shown only when the count reaches years.size, so every year must answer before
        // anything appears; a year that fails counts with no items.
        imageCount++
        allItems.addAll(Comparator.removedDuplicates(items, video))
        // Only the last year's response fills the list
        if (imageCount == years.size) {
            if (!afterScroll)
                images = allItems
            else
                NetHelper.images.addAll(allItems)
            // The event checks images, not allItems, so a scroll load that brings nothing posts it
            // only when images was already empty.
            if (NetHelper.images.size == 0)
                EventBus.getDefault().post(ZeroImages())
            // An empty result hides the progress view and leaves the current adapter in place.
            if (allItems.size == 0) {
                progress.visibility = View.GONE
                return
            }
            // In a normal load, sorting images also sorts allItems, because both names point to
            // one list.
            Comparator.sortDateDesc(NetHelper.images)
            if (!afterScroll)
                recyclerview.adapter = ImageCategoryAdapter(allItems, video)
            else {
                recyclerview.adapter!!.notifyDataSetChanged()
                // After a scroll load the view moves two rows past the last visible one if the
                // list is long enough: with row 9 last visible, at least 12 items are needed to
                // scroll to 11.
                val lastVisible = lastVisiblePosition(recyclerview)
                if (NetHelper.images.size - 1 >= lastVisible + 2)
                    recyclerview.scrollToPosition(lastVisible + 2)
            }
            progress.visibility = View.GONE
        }
    }

    /**
     * Casts the layout manager, so the RecyclerView must use a LinearLayoutManager or a subclass;
     * the result is -1 when no row is visible.
     */
    fun lastVisiblePosition(recyclerview: RecyclerView): Int {
        return (recyclerview.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
    }

    /**
     * Ends a newest load: newestList's items join the load's list through removedDuplicates with
     * its flag set to true, are sorted by date descending and become images. The adapter is built
     * even when the zero-images event is posted.
     */
    private fun newestToRecyclerView(allItems: MutableList<Item>, recyclerview: RecyclerView, progress: RelativeLayout) {
        allItems.addAll(Comparator.removedDuplicates(newestList, true))
        Comparator.sortDateDesc(allItems)
        images = allItems
        if (NetHelper.images.size == 0) {
            EventBus.getDefault().post(ZeroImages())
        }
        recyclerview.adapter = ImageCategoryAdapter(allItems)
        progress.visibility = View.GONE
    }

    fun favoritedImagesToRecyclerView(recyclerview: RecyclerView, progress: RelativeLayout) {
        // The favourites list is passed as-is, so the adapter shows MenuHelper's own list. A load
        // still under way no longer fills images.
        loadingItems = null
        recyclerview.adapter = ImageCategoryAdapter(MenuHelper.favoritedItems)
        progress.visibility = View.GONE
    }

    /**
     * Shows MenuHelper's favourite APODs; unlike the image variant, it leaves loadingItems and
     * apods unchanged.
     */
    fun favoritedApodsToRecyclerView(recyclerview: RecyclerView, progress: RelativeLayout) {
        recyclerview.adapter = ApodCategoryAdapter(MenuHelper.favoritedApods)
        progress.visibility = View.GONE
    }
}
