/*
 * Orders the app's Item, Apod and EpicItem lists newest first and filters Item and Apod lists down
 * to unique entries. The sorts reverse the natural order of each date field by comparing the
 * second argument to the first. The filters keep the first occurrence of each key and check every
 * entry against all the entries already kept, so their cost grows with the square of the list
 * size.
 */
package space.images.wallpaper.utils

import java.util.Collections
import space.images.wallpaper.models.image_video.Apod
import space.images.wallpaper.models.image_video.Data
import space.images.wallpaper.models.image_video.EpicItem
import space.images.wallpaper.models.image_video.Item
import space.images.wallpaper.net.NetHelper

object Comparator {
    fun sortDateDesc(list: MutableList<Item>) {
        Collections.sort(list, object : java.util.Comparator<Item> {
            override fun compare(o1: Item, o2: Item): Int {
                // Only the first data entry of each Item is compared.
                return o2.data[0].date_created.compareTo(o1.data[0].date_created)
            }
        })
    }

    fun sortApodDateDesc(list: MutableList<Apod>) {
        Collections.sort(list, object : java.util.Comparator<Apod> {
            override fun compare(o1: Apod, o2: Apod): Int {
                return o2.date.compareTo(o1.date)
            }
        })
    }

    fun sortEpicDateDesc(list: MutableList<EpicItem>) {
        Collections.sort(list, object : java.util.Comparator<EpicItem> {
            override fun compare(o1: EpicItem, o2: EpicItem): Int {
                return o2.date.compareTo(o1.date)
            }
        })
    }

    fun removedDuplicates(list: MutableList<Item>, videos: Boolean = false): ArrayList<Item> {
        val alNoDups = ArrayList<Item>()

        label@
        for (item in list) {

            for (item2 in alNoDups) {
                // Two items count as the same only when both description and creation date match.
                if (item.data[0].description == item2.data[0].description && item.data[0].date_created == item2.data[0].date_created) {
                    continue@label
                }
            }

            val keywords = item.data[0].keywords
            val secondaryCreator = item.data[0].secondary_creator

            // skip people/team photos, copyrighted images and, unless videos are wanted, "WHATSUf" entries
            if ((keywords != null && !keywords.contains("people") && !keywords.contains("team")) || keywords == null) {
                if ((secondaryCreator != null && !secondaryCreator.contains("copyright", true)) || secondaryCreator == null) {
                    // When videos is true, every item passes this test.
                    if (videos || (!videos && !item.data[0].nasa_id.contains("WHATSUf", false))) {
                        alNoDups.add(item)
                    }
                }
            }
        }
        return alNoDups
    }

    fun removedApodDuplicates(list: MutableList<Apod>): ArrayList<Apod> {
        val alNoDups = ArrayList<Apod>()

        label@
        for (item in list) {

            for (item2 in alNoDups) {
                // Apods are matched by date alone.
                if (item.date == item2.date) {
                    continue@label
                }
            }

            alNoDups.add(item)
        }
        return alNoDups
    }

    fun addNoDuplicates(body: Apod) {

        // Unlike the filters above, this changes the shared NetHelper.apods list in place and
        // appends body only if no entry there has the same date.
        for (item2 in NetHelper.apods) {
            if (body.date == item2.date) {
                return
            }
        }

        NetHelper.apods.add(body)
    }
}
