/*
 * Stand-in for the news server, which can't be had here. It serves a data folder on 127.0.0.1:
 * GET /api/feed answers feed.json, GET /api/release release.json, GET /api/release/apk app.apk,
 * GET /audio/<name> the file from audio/ (or 404); POST /api/events appends each body as a line
 * to events.log and answers 200. Anything else is 404. Each request is kept in [requests].
 */
package com.evsatix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class NewsServer(val dir: File, port: Int = 0) {
  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  /** "METHOD path?query token", one per request. */
  val requests = CopyOnWriteArrayList<String>()
  val base get() = "http://127.0.0.1:${http.address.port}"

  init {
    http.createContext("/") { ex -> ex.use { handle(it) } }
  }

  fun start() = apply { http.start() }
  fun stop() = http.stop(0)

  private fun handle(ex: HttpExchange) {
    val path = ex.requestURI.path
    requests.add("${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("X-Token")}")
    val file = when {
      ex.requestMethod == "POST" && path == "/api/events" -> {
        File(dir, "events.log").appendText(ex.requestBody.readBytes().decodeToString() + "\n")
        return reply(ex, 200, "{}".toByteArray())
      }
      path == "/api/feed" -> File(dir, "feed.json")
      path == "/api/release" -> File(dir, "release.json")
      path == "/api/release/apk" -> File(dir, "app.apk")
      path.startsWith("/audio/") -> File(dir, "audio/" + path.removePrefix("/audio/").substringAfterLast('/'))
      else -> null
    }
    if (file == null || !file.isFile) reply(ex, 404, "not found".toByteArray()) else reply(ex, 200, file.readBytes())
  }

  private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
    ex.sendResponseHeaders(code, body.size.toLong())
    ex.responseBody.write(body)
  }
}
