/*
 * On start, copies the saved V4 server address and mode from Prefs into the shared V4Api client.
 */
package com.seltatra.scrm

import android.app.Application

import com.seltatra.scrm.data.Prefs
import com.seltatra.scrm.data.V4Api

/** 应用入口：把保存的 V4 后台配置交给客户端。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val prefs = Prefs(this)
        V4Api.baseUrl = prefs.v4Server
        V4Api.mode = prefs.v4Mode
    }
}
