package com.evsatix.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

val APP_VERSION = "1.18"

const val DEFAULT_SERVER = "https://primary.example"
const val BACKUP_SERVER = "https://fallback.example"

// An install still set to this address is moved to DEFAULT_SERVER.
const val OLD_DEFAULT_SERVER = "https://fallback.example"

// The server that last answered a request, if any.
@Volatile
var liveServer: String? = null

class Store(context: Context) {
    private val p: SharedPreferences = context.applicationContext.getSharedPreferences("newsreader", Context.MODE_PRIVATE)

    var server: String
        get() = p.getString("server", DEFAULT_SERVER)!!.trimEnd('/').let { s ->
            // An install still set to the old default address moves to the current one.
            if (s.equals(OLD_DEFAULT_SERVER, ignoreCase = true)) DEFAULT_SERVER else s
        }
        set(v) { p.edit().putString("server", v.trim().trimEnd('/')).apply() }

    /** Servers to try: a custom address alone, otherwise the last working one first. */
    fun servers(): List<String> {
        val s = server
        val first = if (s != DEFAULT_SERVER) listOf(s)
                    else listOfNotNull(liveServer, DEFAULT_SERVER, BACKUP_SERVER)
        return first.distinct()
    }

    /** The address that last answered, if it is still one to try; otherwise the configured one. */
    val activeServer: String
        get() = (liveServer?.takeIf { it in servers() }) ?: server

    /**
     * Run [request] against each server in turn until one succeeds; that server is
     * remembered as live. If all fail, the last error is thrown.
     */
    fun <T> tryServers(request: (String) -> T): T {
        var lastError: Exception? = null
        for (s in servers()) {
            try {
                val out = request(s)
                liveServer = s        // remember the server that actually worked
                return out
            } catch (e: Exception) {
                lastError = e         // fall through to the next server
            }
        }
        throw lastError ?: RuntimeException("No server address")
    }

    var name: String
        get() = p.getString("name", "")!!
        set(v) { p.edit().putString("name", v.trim()).apply() }

    var token: String
        get() = p.getString("token", "")!!
        set(v) { p.edit().putString("token", v.trim()).apply() }

    var newestFirst: Boolean
        get() = p.getBoolean("newestFirst", true)
        set(v) { p.edit().putBoolean("newestFirst", v).apply() }

    var bilingual: Boolean
        get() = p.getBoolean("bilingual", false)
        set(v) { p.edit().putBoolean("bilingual", v).apply() }

    // Commercial-break bookkeeping: count since the last break, and which ad ran last.
    var sinceBreak: Int
        get() = p.getInt("sinceBreak", 0)
        set(v) { p.edit().putInt("sinceBreak", v).apply() }

    var lastCommercial: String?
        get() = p.getString("lastCommercial", null)
        set(v) { p.edit().putString("lastCommercial", v).apply() }

    var lastCommercialSponsor: String?
        get() = p.getString("lastCommercialSponsor", null)
        set(v) { p.edit().putString("lastCommercialSponsor", v).apply() }

    // Default-on feeds the listener switched off / opted into, plus the catalog.
    var sourcesOff: Set<String>
        get() = p.getStringSet("sourcesOff", emptySet())!!.toSet()
        set(v) { p.edit().putStringSet("sourcesOff", v).apply() }

    var sourcesOn: Set<String>
        get() = p.getStringSet("sourcesOn", emptySet())!!.toSet()
        set(v) { p.edit().putStringSet("sourcesOn", v).apply() }

    @Volatile private var optInKeys: Set<String>? = null
    fun wants(feed: String): Boolean {
        val opt = optInKeys ?: knownSources.filter { it.optIn }.map { it.key }.toSet()
            .also { optInKeys = it }
        return if (feed in opt) feed in sourcesOn else feed !in sourcesOff
    }

    var knownSources: List<NewsSource>
        get() {
            val a = JSONArray(p.getString("knownSources", "[]")!!)
            return (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val nm = o.getString("name")
                val key = o.getString("key")
                val group = o.optString("group").ifBlank { nm }
                val sub = o.optString("subgroup")                  // "" if unset
                val optIn = o.optBoolean("optIn")
                NewsSource(key, nm, group, sub, optIn)
            }
        }
        @Throws(JSONException::class)
        set(v) {
            val a = JSONArray()
            v.forEach {
                a.put(JSONObject()
                    .put("key", it.key).put("name", it.name)
                    .put("group", it.group).put("subgroup", it.subgroup)
                    .put("optIn", it.optIn))
            }
            p.edit().putString("knownSources", a.toString()).apply()
            optInKeys = null
        }

    // Stable per-install id, created on first use.
    val deviceId: String
        get() = p.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("deviceId", it).apply()
        }

    // --- Heard-history (30-day retention). JSON map "story_id" -> epoch seconds.
    @Synchronized private fun heardMap(): JSONObject = JSONObject(p.getString("heard", "{}")!!)

    @Synchronized fun isHeard(id: Long): Boolean = heardMap().has(id.toString())

    @Synchronized fun markHeard(id: Long) {
        val now = System.currentTimeMillis() / 1000
        val map = heardMap()
        val fresh = JSONObject()
        map.keys().forEach { k -> if (now - map.getLong(k) < 30L * 86400) fresh.put(k, map.getLong(k)) }
        fresh.put(id.toString(), now)
        p.edit().putString("heard", fresh.toString()).apply()
    }

    @Synchronized fun clearHeard() { p.edit().remove("heard").apply() }

    // --- Pending analytics events, capped at the newest 2000.
    @Synchronized fun queueEvent(kind: String, storyId: Long?, sponsorVersion: String?) {
        val q = JSONArray(p.getString("events", "[]")!!)
        q.put(JSONObject().put("kind", kind).put("", System.currentTimeMillis() / 1000)
            .apply { if (storyId != null) put("story_id", storyId) }
            .apply { if (sponsorVersion != null) put("sponsor_version", sponsorVersion) })
        val capped = if (q.length() > 2000) {
            JSONArray().also { a -> for (i in q.length() - 2000 until q.length()) a.put(q.get(i)) }
        } else q
        p.edit().putString("events", capped.toString()).apply()
    }

    @Throws(JSONException::class)
    @Synchronized fun pendingEvents(): JSONArray = JSONArray(p.getString("events", "[]")!!)

    @Throws(JSONException::class)
    @Synchronized fun dropEvents(count: Int) {
        val all = pendingEvents()
        val kept = JSONArray()
        for (i in count until all.length()) kept.put(all.get(i))
        p.edit().putString("events", kept.toString()).apply()
    }
}
