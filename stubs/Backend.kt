/*
 * Stand-in for the app's backend (sign-in and task server), which can't be had here; it is not
 * rebuilt. Only the /api/v1 routes that Api and V4Api call, state in memory, bodies in JSON.
 */
package com.seltatra.scrm.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class Backend(
    port: Int,
    private val users: Map<String, String>,
    private val tasks: List<JSONObject> = emptyList(),
    private val mode: String = "worker",
) {
    /** refresh_token -> access_token of each current session. */
    private val sessions = mutableMapOf<String, String>()
    /** What each device sent, under its device_no. */
    private val devices = mutableMapOf<String, JSONObject>()
    private val acked = mutableSetOf<String>()
    val results = mutableMapOf<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v1/") { ex ->
            val (code, body) = try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                400 to JSONObject().put("message", e.toString())
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun device(no: String): JSONObject = devices.getOrPut(no) { JSONObject() }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path.removePrefix("/api/v1")
        val text = ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val b = if (text.isBlank()) JSONObject() else JSONObject(text)
        when (path) {
            "/auth/login" -> {
                if (users[b.optString("phone")] != b.optString("password")) return fail(401, "手机号或密码错误")
                val dev = b.getJSONObject("device")
                device(dev.getString("device_no")).put("device", dev)
                return ok(issue().put("config", JSONObject().put("mode", mode)))
            }
            "/auth/refresh" -> {
                if (sessions.remove(b.optString("refresh_token")) == null) return fail(401, "refresh_token 无效")
                return ok(issue())
            }
        }
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (auth == null || auth !in sessions.values) return fail(401, "未登录")
        val no = ex.requestHeaders.getFirst("X-Device-No").orEmpty()
        val d = device(no)
        val task = Regex("/work/tasks/([^/]+)/(ack|result)").matchEntire(path)
        if (task != null) {
            val (id, what) = task.destructured
            if (tasks.none { it.optString("id") == id }) return fail(404, "任务不存在 $id")
            if (what == "ack") acked.add(id) else results[id] = b
            return ok(JSONObject().put("id", id))
        }
        return when (path) {
            "/work/config" -> ok(JSONObject().put("mode", mode).put("device_no", no))
            "/work/heartbeat" -> {
                for (k in listOf("health", "status", "current_task_id")) d.put(k, b.opt(k))
                ok(b)
            }
            "/work/collect/videos" -> keep(d, "videos", b.getJSONArray("videos"), "topic_id", b.opt("topic_id"))
            "/work/collect/comments" -> keep(d, "comments", b.getJSONArray("comments"), "aweme_id", b.opt("aweme_id"))
            "/work/collect/leads" -> keep(d, "leads", b.getJSONArray("leads"), null, null)
            "/work/collect/checkpoint" -> {
                d.optJSONObject("checkpoints") ?: d.put("checkpoints", JSONObject())
                d.getJSONObject("checkpoints").put(b.getString("keyword"), b)
                ok(b)
            }
            "/work/tasks" -> {
                val limit = ex.requestURI.query?.substringAfter("limit=")?.toIntOrNull() ?: tasks.size
                ok(JSONObject().put("items", JSONArray(tasks.filter { it.optString("id") !in acked }.take(limit))))
            }
            "/work/verify" -> {
                d.append("stages", b)
                ok(JSONObject().put("stages", d.getJSONArray("stages")))
            }
            else -> fail(404, "无此接口 $path")
        }
    }

    /** A new access/refresh pair for a new session. */
    private fun issue(): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        sessions[refresh] = access
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
    }

    private fun keep(d: JSONObject, key: String, items: JSONArray, idKey: String?, id: Any?): Pair<Int, JSONObject> {
        for (i in 0 until items.length()) d.append(key, items.getJSONObject(i).apply { if (idKey != null) put(idKey, id) })
        return ok(JSONObject().put("received", items.length()))
    }

    private fun ok(data: JSONObject) = 200 to JSONObject().put("data", data)

    private fun fail(code: Int, message: String) = code to JSONObject().put("message", message)
}

/** Arguments: port (default 8000), users as phone:password, and optionally a JSON file of tasks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
    val (files, users) = args.drop(if (port == null) 0 else 1).partition { it.endsWith(".json") }
    val tasks = files.firstOrNull()?.let { JSONArray(File(it).readText()) } ?: JSONArray()
    val backend = Backend(
        port ?: 8000, users.associate { it.substringBefore(":") to it.substringAfter(":") },
        (0 until tasks.length()).map { tasks.getJSONObject(it) },
    )
    println("backend at ${backend.url}")
}
