/*
 * Fetches the story feed from a given server base and uploads pending listen events to the active
 * server. Every request goes through open, which joins a base and a path and adds the stored
 * token. A feed fetch turns the JSON into stories, sponsor clips, commercials and sources, and
 * also overwrites store.knownSources when sources arrive. flushEvents posts the queued events and
 * clears them only on a 200 reply.
 */
package com.evsatix.app

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * HTTP layer of the app. Talks to the servers kept by Store.
 * One connection per call, closed in `finally`.
 */
class Api(private val store: Store) {

  /**
   * The URL is plain concatenation of base and path, so path must start with a slash. The X-Token
   * header is sent only when a token is stored. Callers must disconnect the returned connection.
   */
  private fun open(path: String, base: String = store.activeServer): HttpURLConnection {
    val conn = URL(base + path).openConnection() as HttpURLConnection
    conn.connectTimeout = 15_000
    conn.readTimeout = 20_000
    if (store.token.isNotEmpty()) conn.setRequestProperty("X-Token", store.token)
    return conn
  }

  /**
   * Form-style UTF-8 encoding, so a space becomes "+".
   */
  private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

  /** Pull the feed through [Store.tryServers]. */
  fun fetchFeed(): Feed = store.tryServers { fetchFeed(it) }

  /**
   * Throws on any non-200 status or a missing "stories" key, so the caller sees this base as
   * failed. Audio URLs are built from this same base, so they point at the server that sent the
   * feed.
   */
  private fun fetchFeed(base: String): Feed {
    val q = "device=${enc(store.deviceId)}&name=${enc(store.name)}&v=$APP_VERSION"
    val conn = open("/api/feed?$q", base)
    try {
      if (conn.responseCode != 200) throw RuntimeException("Server said ${conn.responseCode}")
      val json = JSONObject(conn.inputStream.bufferedReader().readText())
      // Only "stories" must exist. The other list keys may be absent and then yield empty lists.
      if (!json.has("stories")) throw RuntimeException("Server sent no story list")
      fun list(key: String): List<Story> {
        val arr = json.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map {
          val s = arr.getJSONObject(it)
          // link is kept only with an http or https scheme. audio_ja is kept only when it starts
          // with "/audio/", then it is prefixed, e.g. base + "/audio/7.mp3". Otherwise both are
          // null.
          Story(
            id = s.getLong("id"),
            feed = s.optString("feed", "cfp"),
            title = s.getString("title"),
            pubTs = s.getLong("pub_ts"),
            source = s.optString("source"),
            // Server returns a path — prefix the base url.
            audioUrl = base + s.getString("audio"),
            link = s.optString("link").let { l -> l.takeIf { l.startsWith("https://") || l.startsWith("http://") } },
            audioJaUrl = s.optString("audio_ja").takeIf { it.startsWith("/audio/") }?.let { base + it },
          )
        }
      }
      // Opted-in sources ride in their own lists.
      val allStories = list("stories") + list("optin_stories")

      fun clips(key: String): List<Sponsor> {
        val arr = json.optJSONArray(key)
        return (0 until (arr?.length() ?: 0)).map {
          // arr!! is reached only when arr is non-null, because a null array gives the empty range
          // 0 until 0.
          val s = arr!!.getJSONObject(it)
          // feed is null when the key is absent or JSON null, and such clips act as generic ones.
          // url is null when it is JSON null or blank. sponsor falls back to the label.
          Sponsor(
            version = s.getString("version"),
            feed = if (s.isNull("feed") || !s.has("feed")) null else s.getString("feed"),
            label = s.optString("label", "A word from our sponsor"),
            audioUrl = base + s.getString("audio"),
            url = if (s.isNull("url")) null else s.optString("url").takeIf(String::isNotBlank),
            sponsor = s.optString("sponsor").ifBlank { s.optString("label", "A word from our sponsor") },
          )
        }
      }

      // The optIn flag comes from which key the entry was read from. A blank group falls back to
      // the name.
      fun sourceList(listKey: String, optIn: Boolean) =
        json.optJSONArray(listKey)?.let { av ->
          (0 until av.length()).map {
            val s = av.getJSONObject(it)
            val name = s.getString("name")
            NewsSource(
              key = s.getString("key"), name = name,
              group = s.optString("group").ifBlank { name },
              subgroup = s.optString("subgroup"),
              optIn = optIn,
            )
          }
        } ?: emptyList()

      // Sponsor clips, brand commercials and every known source — opted-in ones ride the "optin_*" keys.
      val sponsors = clips("sponsors")
      val commercials = clips("commercials")
      // Defaults to 5, and 0 or a negative value is raised to 1.
      val commercialEvery = json.optInt("commercial_every", 5).coerceAtLeast(1)
      val sources = sourceList("sources", false) + sourceList("optin_sources", true)
      // An empty source list leaves the previously known sources untouched.
      if (sources.isNotEmpty()) store.knownSources = sources
      return Feed(allStories, sponsors, sources, commercials,
        commercialEvery = commercialEvery)
    } finally { conn.disconnect() }
  }

  /** GET [path] from the active server and hand its body to [read]; throws on any non-200 status. */
  private fun <T> get(path: String, read: (InputStream) -> T): T {
    val conn = open(path)
    try {
      if (conn.responseCode != 200) throw RuntimeException("Server said ${conn.responseCode}")
      return conn.inputStream.use(read)
    } finally { conn.disconnect() }
  }

  /** The newest release on the active server. */
  fun latestRelease(): Release = get("/api/release") { body ->
    val json = JSONObject(body.bufferedReader().readText())
    Release(json.getLong("code"), json.getString("name"), json.getLong("size"))
  }

  /** Copy the newest release's APK into [out]. */
  fun downloadUpdate(out: OutputStream) {
    get("/api/release/apk") { it.copyTo(out) }
  }

  /** Upload pending listen events to the active server; on failure they stay pending. */
  fun flushEvents() {
    // The events are read once, and that same count is dropped after success.
    val events = store.pendingEvents()
    if (events.length() == 0) return
    val payload = JSONObject().put("device_id", store.deviceId).put("name", store.name)
      .put("app_version", APP_VERSION).put("events", events)
    val body = payload.toString().toByteArray()
    val conn = open("/api/events")
    try {
      conn.requestMethod = "POST"
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      conn.outputStream.use { it.write(body) }
      // Any other status leaves the events pending. Exceptions are swallowed.
      if (conn.responseCode == 200) store.dropEvents(events.length())
    } catch (e: Exception) {
      // best effort: a later flush retries
    } finally { conn.disconnect() }
  }
}
