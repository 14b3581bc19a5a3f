/*
 * Wraps the V4 backend's /api/v1 endpoints in blocking HttpURLConnection calls. Every public
 * method goes through get or post, which open a connection via conn with the shared headers and
 * then hand it to read, which unwraps the data envelope and throws on non-2xx replies. login
 * stores token, deviceNo and mode in volatile fields, and conn reads these for every later
 * request. heartbeat, checkpoint, ack, result and verify swallow failures, while login, config,
 * tasks and the collect calls pass them on.
 */
package com.seltatra.scrm.data

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * V4 后台 /api/v1 REST 客户端，仅用系统 HttpURLConnection。
 * 方法会发起网络请求，需在后台线程调用（勿主线程）。
 */
object V4Api {
    private const val TAG = "seltatra.v4"

    var baseUrl: String = "https://api.service.example"
    @Volatile var token: String = ""
    @Volatile var deviceNo: String = ""
    @Volatile var mode: String = "worker"   // login 下发覆盖

    private fun conn(path: String, method: String): HttpURLConnection {
        return (URL(baseUrl + "/api/v1" + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Client", "work")
            setRequestProperty("X-Device-No", deviceNo)
            if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
        }
    }

    /** 读响应：HTTP 非 2xx 抛异常。返回 data 对象（无 data 时返回整个响应）。 */
    private fun read(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        // A non-2xx body comes from errorStream, which can be null, and then the text is empty.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            Log.w(TAG, "HTTP $code $text")
            // Only the first 120 characters go into the exception, while the full body is logged.
            throw IllegalStateException("HTTP $code: ${text.take(120)}")
        }
        val env = JSONObject(text)
        // {"data":{"x":1}} returns {"x":1}, and a reply without an object data field is returned
        // whole; non-JSON 2xx text throws JSONException.
        return env.optJSONObject("data") ?: env
    }

    private fun get(path: String): JSONObject {
        val c = conn(path, "GET")
        // disconnect runs in finally, so the connection is released whether read returns or
        // throws.
        try { return read(c) } finally { c.disconnect() }
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val c = conn(path, "POST")
        try {
            // doOutput must be set before outputStream is requested; the body is written and
            // closed before read triggers the response.
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            return read(c)
        } finally { c.disconnect() }
    }

    /** 登录：手机号+密码+设备指纹；成功后缓存 token/deviceNo/mode。异常原样抛出。 */
    fun login(
        phone: String, password: String, no: String, role: String,
        model: String, os: String, appVersion: String, douyinVersion: String,
    ): JSONObject {
        val body = JSONObject().apply {
            put("phone", phone)
            put("password", password)
            put("device", JSONObject().apply {
                put("device_no", no)
                put("role", role)
                put("model", model)
                put("os", os)
                put("app_version", appVersion)
                put("douyin_version", douyinVersion)
            })
        }
        val d = post("/auth/login", body)
        // optString gives an empty string when access_token is missing, so later requests then
        // carry no Authorization header.
        token = d.optString("access_token")
        deviceNo = no
        // A config object without mode sets mode to an empty string; role is used only when config
        // itself is absent.
        mode = d.optJSONObject("config")?.optString("mode") ?: role
        Log.i(TAG, "login ok role=$role mode=$mode device=$no")
        return d
    }

    /** 拉取客户端配置。 */
    fun config(): JSONObject = get("/work/config")

    /** 心跳。异常吞掉，失败时返回空对象。 */
    fun heartbeat(health: Int, status: String, currentTask: String?): JSONObject {
        val b = JSONObject().apply {
            put("health", health)
            put("status", status)
            if (currentTask != null) put("current_task_id", currentTask)
        }
        // runCatching also catches read's IllegalStateException for a non-2xx reply, so any
        // failure returns an empty JSONObject.
        return runCatching { post("/work/heartbeat", b) }.getOrElse { JSONObject() }
    }

    fun collectVideos(topicId: String, videos: List<JSONObject>): JSONObject =
        post("/work/collect/videos", JSONObject().apply {
            put("topic_id", topicId); put("videos", JSONArray(videos))
        })

    fun collectComments(awemeId: String, comments: List<JSONObject>): JSONObject =
        post("/work/collect/comments", JSONObject().apply {
            put("aweme_id", awemeId); put("comments", JSONArray(comments))
        })

    fun collectLeads(leads: List<JSONObject>): JSONObject =
        post("/work/collect/leads", JSONObject().apply { put("leads", JSONArray(leads)) })

    fun checkpoint(keyword: String, videoIndex: Int, commentOffset: Int, phase: String): JSONObject =
        runCatching {
            post("/work/collect/checkpoint", JSONObject().apply {
                put("keyword", keyword)
                put("video_index", videoIndex)
                put("comment_offset", commentOffset)
                put("phase", phase)
            })
        }.getOrElse { JSONObject() }

    /**
     * A missing items array yields an empty JSONArray, but network and HTTP errors still throw.
     */
    fun tasks(limit: Int = 5): JSONArray = get("/work/tasks?limit=$limit").optJSONArray("items") ?: JSONArray()

    fun ack(taskId: String) { runCatching { post("/work/tasks/$taskId/ack", JSONObject()) } }

    fun result(taskId: String, status: String, errorCode: String?, costMs: Long, logs: JSONArray) {
        val b = JSONObject().apply {
            put("status", status)
            // JSONObject.NULL keeps the key with a JSON null value, because putting a Kotlin null
            // would remove the key instead.
            put("error_code", errorCode ?: JSONObject.NULL)
            put("cost_ms", costMs)
            put("logs", logs)
        }
        runCatching { post("/work/tasks/$taskId/result", b) }
    }

    /** 上报验机阶段。 */
    fun verify(taskId: String?, stage: String) {
        val b = JSONObject().apply {
            // task_id is left out entirely when it is null, unlike error_code in result, which is
            // sent as null.
            if (taskId != null) put("task_id", taskId)
            put("stage", stage)
        }
        runCatching { post("/work/verify", b) }
    }
}
