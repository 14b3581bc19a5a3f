/*
 * Checks Prefs on a Robolectric application: token fields read empty until set, V4 settings have
 * defaults that can be overwritten, and deviceNo makes one id of the form andr- plus 12 hex digits
 * and keeps it.
 */
package com.seltatra.scrm.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @Test
    fun tokensReadEmptyUntilSet() {
        assertEquals(listOf("", "", ""), listOf(prefs.token, prefs.refreshToken, prefs.deviceId))
        prefs.token = "t"; prefs.refreshToken = "r"; prefs.deviceId = "d"
        assertEquals(listOf("t", "r", "d"), listOf(prefs.token, prefs.refreshToken, prefs.deviceId))
    }

    @Test
    fun v4SettingsHaveDefaults() {
        assertEquals("https://api.service.example", prefs.v4Server)
        assertEquals("worker", prefs.v4Mode)
        assertTrue(prefs.v4Auto)
        prefs.v4Server = "http://localhost:9"; prefs.v4Mode = "collector"; prefs.v4Auto = false
        assertEquals(listOf("http://localhost:9", "collector", false), listOf(prefs.v4Server, prefs.v4Mode, prefs.v4Auto))
    }

    @Test
    fun deviceNoIsMadeOnceAndKept() {
        val no = prefs.deviceNo()
        assertTrue(no, Regex("andr-[0-9a-f]{12}").matches(no))
        assertEquals(no, prefs.deviceNo())
        // A new Prefs on the same application returns the same number, so the number is stored
        // rather than held by each instance.
        assertEquals(no, Prefs(app).deviceNo())
    }

    @Test
    fun emptyDeviceNoIsReplaced() {
        // A stored empty device_no, written at once by commit, must count as absent and be
        // replaced by a new id.
        app.getSharedPreferences("seltatra", 0).edit().putString("device_no", "").commit()
        assertTrue(Regex("andr-[0-9a-f]{12}").matches(prefs.deviceNo()))
    }
}
