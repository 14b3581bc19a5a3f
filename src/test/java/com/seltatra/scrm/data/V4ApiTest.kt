/*
 * Drives the shared V4Api object against a Backend holding tasks t1 to t3 in collector mode,
 * checking that login stores the session, that heartbeat swallows errors while collect calls throw
 * them, and that task and checkpoint calls reach the server.
 */
package com.seltatra.scrm.data

import com.seltatra.scrm.stubs.Backend

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class V4ApiTest {
    private val tasks = listOf("t1", "t2", "t3").map { JSONObject().put("id", it) }
    private val backend = Backend(0, mapOf("13800000000" to "pw"), tasks, "collector").also {
        V4Api.baseUrl = it.url
        // V4Api keeps its state between tests, so the token is cleared here and calls made before
        // login go out unauthenticated.
        V4Api.token = ""
    }

    @After fun stop() = backend.stop()

    private fun login(password: String = "pw") =
        V4Api.login("13800000000", password, "andr-1", "worker", "Pixel", "15", "0.1.0", "30.0")

    private fun failure(call: () -> Unit): String =
        assertThrows(IllegalStateException::class.java) { call() }.message.orEmpty()

    @Test
    fun loginCachesSessionForConfig() {
        assertTrue(failure { V4Api.config() }.startsWith("HTTP 401"))
        login()
        val token = V4Api.token
        // Mode comes from the config returned at login, collector, not from the worker argument
        // passed in.
        assertEquals(listOf("andr-1", "collector"), listOf(V4Api.deviceNo, V4Api.mode))
        assertEquals("andr-1", V4Api.config().getString("device_no"))
        assertTrue(failure { login("bad") }.startsWith("HTTP 401"))
        // A failed login leaves the earlier token in place.
        assertEquals(token, V4Api.token)
    }

    @Test
    fun heartbeatArrivesAndSwallowsErrors() {
        login()
        V4Api.heartbeat(90, "busy", "t1")
        assertEquals("busy", backend.device("andr-1").getString("status"))
        V4Api.token = "stale"
        // A token the backend never issued gets 401, and heartbeat returns an empty result instead
        // of throwing.
        assertEquals(0, V4Api.heartbeat(90, "idle", null).length())
    }

    @Test
    fun collectDeliversItemsAndThrowsOnError() {
        login()
        val item = listOf(JSONObject().put("n", 1), JSONObject().put("n", 2))
        assertEquals(2, V4Api.collectVideos("topic", item).getInt("received"))
        V4Api.collectComments("aweme", item)
        V4Api.collectLeads(item)
        val d = backend.device("andr-1")
        // The backend stamps each item with the topic_id sent with the batch, so the second video
        // carries topic.
        assertEquals("topic", d.getJSONArray("videos").getJSONObject(1).getString("topic_id"))
        assertEquals("aweme", d.getJSONArray("comments").getJSONObject(0).getString("aweme_id"))
        assertEquals(2, d.getJSONArray("leads").length())
        V4Api.token = "stale"
        assertTrue(failure { V4Api.collectLeads(item) }.startsWith("HTTP 401"))
    }

    @Test
    fun taskCallsArrive() {
        login()
        assertEquals(4, V4Api.checkpoint("kw", 4, 20, "comments").getInt("video_index"))
        assertEquals(20, backend.device("andr-1").getJSONObject("checkpoints").getJSONObject("kw").getInt("comment_offset"))
        assertEquals(2, V4Api.tasks(2).length())
        V4Api.ack("t1")
        // Acking t1 hides it from later task lists, so the list of three now starts at t2.
        assertEquals("t2", V4Api.tasks().getJSONObject(0).getString("id"))
        V4Api.result("t2", "ok", null, 1500, JSONArray().put("done"))
        // A null error argument still arrives as an error_code key holding JSON null.
        assertTrue(backend.results.getValue("t2").run { has("error_code") && isNull("error_code") })
        V4Api.verify("t2", "opened")
        assertEquals("opened", backend.device("andr-1").getJSONArray("stages").getJSONObject(0).getString("stage"))
    }
}
