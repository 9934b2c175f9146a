package com.lojadev.fast_delivery_vandor

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        assertEquals("not implemented", dart.call("wifi", "nope").toString())
        assertEquals("com.lojadev.fast_delivery_vandor", activity.packageName)
    }
}
