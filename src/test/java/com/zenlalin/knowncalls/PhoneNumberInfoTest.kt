/*
 * Checks how PhoneNumberInfoHelper looks up a region and provider from a prefix and the rest of a
 * number, and how call-log rows show that text. The data is parsed before each test. A lookup that
 * falls outside every range gives two empty strings.
 */
package com.zenlalin.knowncalls

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.recyclerview.widget.RecyclerView
import com.zenlalin.knowncalls.database.CallStatusReason
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneNumberInfoTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun load() {
        // Each test has its own Application; the factory's static instance would keep an earlier one.
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Lookups read the data that readAndParseDB loads, so it must finish before any test runs.
        runBlocking { PhoneNumberInfoHelper.readAndParseDB(app) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun info(prefix: Int, number: Int) = PhoneNumberInfoHelper.getPhoneNumberInfo(prefix, number)

    @Test
    fun numberInsideRangeGetsItsRegionAndProvider() {
        assertEquals("Moscow" to "MTS", info(916, 4999999))
        assertEquals("Moscow" to "Beeline", info(903, 2500000))
        assertEquals("Saint Petersburg" to "MTS", info(921, 1234567))
    }

    @Test
    fun numberEqualToRangeStartBelongsToThatRange() {
        assertEquals("Saint Petersburg" to "Beeline", info(921, 5000000))
        assertEquals("Saint Petersburg" to "MTS", info(921, 0))
    }

    @Test
    fun numberOutsideAllRangesHasNoInfo() {
        // Under 916, 999999 and 5000000 find nothing although 4999999 is inside a range; 903 to
        // 3500000 and prefix 999 find nothing either.
        for ((prefix, number) in listOf(916 to 999999, 916 to 5000000, 903 to 3500000, 999 to 1000000)) {
            assertEquals("" to "", info(prefix, number))
        }
    }

    @Test
    fun callLogRowsShowRegionAndProviderWhenEnabled() {
        // The numbers are stored in different written forms. The first two resolve like info(903,
        // 2500000) and info(921, 5000000) above, and the third finds nothing.
        val numbers = listOf("+7 903 250-00-00", "8 (921) 500-00-00", "+79990000000")
        numbers.forEach { CallLogDatabaseWorker(app).addCallToDatabase(it, CallStatusReason(), 10, 0) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.call_log).performClick()
        fun list() = activity.findViewById<RecyclerView>(R.id.list)
        // Drains the main looper, then maps each row's number to its provider text, or to empty
        // when that view is not visible.
        fun shown(): Map<String, String> {
            shadowOf(Looper.getMainLooper()).idle()
            return list().children.associate {
                val info = it.findViewById<TextView>(R.id.provider_info)
                it.findViewById<TextView>(R.id.phone_number).text.toString() to
                    if (info.visibility == View.VISIBLE) info.text.toString() else ""
            }
        }
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5000 ms until every logged number has a row.
        while (shown().size < numbers.size && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(numbers.associateWith { "" }, shown())
        (list().adapter as CallLogRecyclerViewAdapter).setProviderInfoEnabled(true)
        // Provider info starts off. After it is enabled on the adapter, rebinding every row shows
        // "region, provider" where a lookup finds data.
        list().adapter!!.notifyDataSetChanged()
        val expected = listOf("Moscow, Beeline", "Saint Petersburg, Beeline", "")
        assertEquals(numbers.zip(expected).toMap(), shown())
    }
}
