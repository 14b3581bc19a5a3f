/*
 * Stores login tokens, device identity and V4 settings in a private SharedPreferences file, with
 * each property reading or writing one key directly so the values survive restarts.
 */
package com.seltatra.scrm.data

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("seltatra", Context.MODE_PRIVATE)

    /**
     * An absent key reads as an empty string; apply() writes asynchronously, but later reads
     * through the same preferences see the value at once.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit().putString("token", v).apply() }
    var refreshToken: String
        get() = sp.getString("refresh_token", "") ?: ""
        set(v) { sp.edit().putString("refresh_token", v).apply() }
    var deviceId: String
        get() = sp.getString("device_id", "") ?: ""
        set(v) { sp.edit().putString("device_id", v).apply() }

    // --- V4 后台配置 ---
    var v4Server: String
        get() = sp.getString("v4_server", "https://api.service.example") ?: ""
        set(v) { sp.edit().putString("v4_server", v).apply() }
    var v4Mode: String
        get() = sp.getString("v4_mode", "worker") ?: ""
        set(v) { sp.edit().putString("v4_mode", v).apply() }
    /** V4 自动启动开关，默认开启 */
    var v4Auto: Boolean
        get() = sp.getBoolean("v4_auto", true)
        set(v) { sp.edit().putBoolean("v4_auto", v).apply() }

    /** 设备指纹：首次生成并持久化 */
    fun deviceNo(): String {
        val cur = sp.getString("device_no", null)
        if (!cur.isNullOrEmpty()) return cur
        // For example, a UUID with its dashes removed, cut to 12 hex characters, gives "andr-"
        // plus 12 characters, 17 in all; an empty stored value also causes a new one.
        val gen = "andr-" + UUID.randomUUID().toString().replace("-", "").take(12)
        sp.edit().putString("device_no", gen).apply()
        return gen
    }
}
