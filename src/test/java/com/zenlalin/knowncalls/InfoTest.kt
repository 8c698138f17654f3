/*
 * Checks the information tab of MainActivity: which rows it lists, the page each row opens, and
 * when and how a store-rating row appears. Tests set the stored first-run time and the recorded
 * installer package before opening the activity. They then read the RecyclerView rows and the
 * ACTION_VIEW intent that a row click starts. The tall-screen qualifier keeps every row laid out,
 * since rows() sees only the RecyclerView's attached children.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class InfoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName

    /**
     * Writes the first-run time straight into the blocker_pref file; commit() stores it before the
     * activity is built.
     */
    private fun startedMinutesAgo(minutes: Long) {
        app.getSharedPreferences("blocker_pref", Context.MODE_PRIVATE).edit()
            .putLong("first_run_timestamp", System.currentTimeMillis() - minutes * 60_000).commit()
    }

    /**
     * Sets the installer that the package manager reports for this package; null records none.
     */
    @Suppress("DEPRECATION")
    private fun installedBy(installer: String?) = app.packageManager.setInstallerPackageName(pkg, installer)

    /**
     * Switches tabs by setting the selected item, then drains the main looper so the fragment and
     * its rows are in place.
     */
    private fun openInfo(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId =
            R.id.information
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun rows(controller: ActivityController<MainActivity>) =
        controller.get().findViewById<RecyclerView>(R.id.list).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }
        }

    private fun texts(controller: ActivityController<MainActivity>) = rows(controller).map {
        it.findViewById<TextView>(R.id.info_title).text.toString() to
            it.findViewById<TextView>(R.id.info_description).text.toString()
    }

    /**
     * Clicks the row, takes the next activity started through the application, requires a view
     * intent and returns its URI string.
     */
    private fun clickRow(controller: ActivityController<MainActivity>, index: Int): String? {
        rows(controller)[index].performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString
    }

    @Test
    fun infoTabListsItemsWithoutStoreOnFirstStart() {
        // With no recorded installer and no stored first-run time, five rows show and none of them
        // is the store row.
        assertEquals(
            listOf(
                "About" to "Version 25.06.09",
                "Updates" to app.getString(R.string.news_description),
                "Privacy policy" to app.getString(R.string.privacy_description),
                "Xeoma" to app.getString(R.string.xeoma_description),
                "Known Calls and SMS" to app.getString(R.string.download_app_sms_blocker_description)
            ),
            texts(openInfo())
        )
    }

    @Test
    fun eachItemOpensItsPage() {
        val info = openInfo()
        val urls = listOf(R.string.url_about, R.string.url_update, R.string.url_privacy,
            R.string.url_xeoma_main_page, R.string.url_knowncalls_and_sms)
        // URLs are listed in row order, so row i must open the i-th URL.
        urls.forEachIndexed { i, url -> assertEquals(app.getString(url), clickRow(info, i)) }
    }

    @Test
    fun storeItemAppearsThirdFromTwoHoursAfterFirstStart() {
        installedBy("ru.vk.store")
        // 119 minutes after first start the list still has five rows. At 120 minutes the store row
        // joins as the third, pushing the privacy policy to the fourth.
        startedMinutesAgo(119)
        assertEquals(5, rows(openInfo()).size)
        startedMinutesAgo(120)
        val info = openInfo()
        assertEquals(6, rows(info).size)
        assertEquals(
            "Rate the app in RuStore" to app.getString(R.string.feedback_description),
            texts(info)[2]
        )
        assertEquals("Privacy policy", texts(info)[3].first)
    }

    @Test
    fun storeItemOpensInstallerStoreAndItsDescriptionStaysGone() {
        installedBy("com.huawei.appmarket")
        startedMinutesAgo(180)
        val info = openInfo()
        // Once clicked, the store row loses its description, and a restarted activity still shows
        // it empty.
        assertEquals("appmarket://details?id=$pkg", clickRow(info, 2))
        assertEquals("", texts(info)[2].second)
        info.pause().stop().destroy()
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Rate the app in AppGallery" to "", texts(restarted)[2])
    }

    @Test
    fun installerChoosesStoreLabelAndLink() {
        startedMinutesAgo(180)
        // Each installer package picks a label and a link; a null installer gets the same Google
        // Play entry as com.android.vending.
        for ((installer, label, link) in listOf(
            Triple("ru.vk.store", "RuStore", "rustore://apps.rustore.ru/app/$pkg"),
            Triple("com.huawei.appmarket", "AppGallery", "appmarket://details?id=$pkg"),
            Triple("com.android.vending", "Google Play", "market://details?id=$pkg"),
            Triple(null, "Google Play", "market://details?id=$pkg")
        )) {
            installedBy(installer)
            val info = openInfo()
            assertEquals("Rate the app in $label", texts(info)[2].first)
            assertEquals(link, clickRow(info, 2))
        }
    }
}
