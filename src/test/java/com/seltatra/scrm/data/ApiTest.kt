/*
 * Runs Api's login and refresh against an in-process Backend that accepts one phone and password,
 * checking the tokens issued and the message text of failed calls.
 */
package com.seltatra.scrm.data

import com.seltatra.scrm.stubs.Backend

import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Port 0 lets the system pick a free port, and Api.baseUrl is pointed at it as each test
     * instance is built.
     */
    private val backend = Backend(0, mapOf("13800000000" to "pw")).also { Api.baseUrl = it.url }

    @After fun stop() = backend.stop()

    private fun failure(call: () -> Unit): String =
        assertThrows(IllegalStateException::class.java) { call() }.message.orEmpty()

    @Test
    fun loginGivesTokensOrFails() {
        val d = Api.login("13800000000", "pw", "andr-1", "Pixel", "15").getJSONObject("data")
        assertTrue(d.getString("access_token").isNotEmpty() && d.getString("refresh_token").isNotEmpty())
        val msg = failure { Api.login("13800000000", "bad", "andr-1", "Pixel", "15") }
        assertTrue(msg, msg.startsWith("登录失败 401") && "手机号或密码错误" in msg)
    }

    @Test
    fun refreshGivesNewPairOnce() {
        val old = Api.login("13800000000", "pw", "andr-1", "Pixel", "15").getJSONObject("data").getString("refresh_token")
        val d = Api.refresh(old).getJSONObject("data")
        assertNotEquals(old, d.getString("refresh_token"))
        // The backend drops a session once its refresh token is used, so the old token now gets
        // 401.
        val msg = failure { Api.refresh(old) }
        assertTrue(msg, msg.startsWith("刷新失败 401"))
    }
}
