/*
 * Builds PhotoSetupActivity under Robolectric, running it through creation to resume, and checks
 * that its window's content frame holds exactly one root view.
 */
package com.zenralin.bikiniphotoframe

import android.view.ViewGroup

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoSetupActivityTest {

    @Test
    fun opensWithItsLayout() {
        val activity = Robolectric.buildActivity(PhotoSetupActivity::class.java).setup().get()
        // A count of one means a single root view was set as the activity's content.
        assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
    }
}
