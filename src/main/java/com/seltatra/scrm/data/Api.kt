/*
 * Sends login and token-refresh requests to the backend's auth endpoints through one shared OkHttp
 * client. Each method builds a JSON body, posts it synchronously to a path under baseUrl and
 * returns the parsed response. Any non-2xx reply throws IllegalStateException carrying the status
 * code and body text.
 */
package com.seltatra.scrm.data

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** 后台 API 客户端（登录 + 刷新令牌）。 */
object Api {
    /**
     * The URL is read on every call rather than captured, so assigning it redirects later
     * requests; each path is appended as is.
     */
    var baseUrl: String = "http://127.0.0.1:8000"
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** 登录并上报设备信息。返回完整响应 JSON。 */
    fun login(phone: String, password: String, deviceNo: String, model: String, os: String): JSONObject {
        val body = JSONObject().apply {
            put("phone", phone)
            put("password", password)
            put("device", JSONObject().apply {
                put("device_no", deviceNo)
                put("model", model)
                put("os", os)
                put("app", "0.1.0")
                put("role", "work")
            })
        }.toString()
        val req = Request.Builder().url("$baseUrl/api/v1/auth/login")
            .post(body.toRequestBody(JSON)).build()
        // execute() blocks the calling thread; use closes the response even when error() throws.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("登录失败 ${resp.code}: $text")
            return JSONObject(text)
        }
    }

    /** 刷新访问令牌。返回响应 JSON。 */
    fun refresh(refreshToken: String): JSONObject {
        val body = JSONObject().apply { put("refresh_token", refreshToken) }.toString()
        val req = Request.Builder().url("$baseUrl/api/v1/auth/refresh")
            .post(body.toRequestBody(JSON)).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("刷新失败 ${resp.code}: $text")
            return JSONObject(text)
        }
    }
}
