/*
 * Checks that starting App copies the stored V4 server and mode from Prefs into V4Api.
 */
package com.seltatra.scrm

import com.seltatra.scrm.data.Prefs
import com.seltatra.scrm.data.V4Api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startHandsPrefsToV4Api() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        Prefs(app).apply { v4Server = "http://localhost:9"; v4Mode = "collector" }
        // Run again after the prefs are written, so V4Api gets these values instead of those read
        // when the application was first created.
        app.onCreate()
        assertEquals("http://localhost:9", V4Api.baseUrl)
        assertEquals("collector", V4Api.mode)
    }
}
