package com.evsatix.app

import android.content.Intent
import android.content.pm.PackageInstaller
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Feed fetch, event upload and install results, then the rules of Store, Feed and Api they rest on. */
class RulesTest : Host() {
  /**
   * A getter, so every use builds a new Api over the current store.
   */
  private val api get() = Api(store)

  @Test fun feedFetch() {
    store.token = "secret"
    store.name = "Ann Lee"
    val feed = api.fetchFeed()
    assertEquals(listOf(101L, 102L, 103L, 104L), feed.stories.map { it.id })
    assertEquals("${server.base}/audio/ja.mp3", feed.stories[0].audioJaUrl)
    assertEquals(listOf("w1", "g1"), feed.sponsors.map { it.version })
    assertEquals(listOf("Acme", "Globex"), feed.commercials.map { it.sponsor })
    assertEquals(2, feed.commercialEvery)
    assertEquals(listOf("world" to false, "tech" to false, "local" to true), store.knownSources.map { it.key to it.optIn })
    // The request log puts the query first, with the name form-encoded as Ann+Lee, then the token.
    assertEquals("GET /api/feed?device=${store.deviceId}&name=Ann+Lee&v=1.18 secret", server.requests.single())
    // A successful fetch records the server that answered in liveServer.
    assertEquals(server.base, liveServer)
  }

  @Test fun failingServerFallsThroughToTheNext() {
    store.server = DEFAULT_SERVER
    liveServer = BACKUP_SERVER
    // The server that last answered is listed first.
    assertEquals(listOf(BACKUP_SERVER, DEFAULT_SERVER), store.servers())
    // The failing server is passed over, and the one that answers becomes liveServer.
    assertEquals(DEFAULT_SERVER, store.tryServers { if (it == BACKUP_SERVER) error("down") else it })
    assertEquals(DEFAULT_SERVER, liveServer)
    try {
      store.tryServers<Unit> { error("down at $it") }
      fail()
    } catch (e: IllegalStateException) {
      // When every server fails, the error surfaced is the first server's.
      assertEquals("down at $BACKUP_SERVER", e.message)
    }
  }

  @Test fun eventUploadDropsEventsOnlyOn200() {
    store.queueEvent("story_start", 101, null)
    store.queueEvent("sponsor_start", null, "g1")
    // An unreachable path makes the upload fail, and both events stay queued.
    store.server = server.base + "/down"
    api.flushEvents()
    assertEquals(2, store.pendingEvents().length())
    store.server = server.base
    api.flushEvents()
    assertEquals(listOf("story_start 101", "sponsor_start g1"), events())
    assertEquals(0, store.pendingEvents().length())
  }

  @Test fun apiFailures() {
    File(data, "feed.json").writeText("""{"sponsors": []}""")
    // The first fetch fails for lack of a stories list; then the file is deleted, so the second
    // gets a 404.
    for (message in listOf("Server sent no story list", "Server said 404")) {
      try {
        api.fetchFeed()
        fail()
      } catch (e: RuntimeException) {
        assertEquals(message, e.message)
      }
      File(data, "feed.json").delete()
    }
    File("stubs/data/feed.json").copyTo(File(data, "feed.json"))
    feed { put("commercial_every", 0); put("sources", org.json.JSONArray()); remove("optin_sources") }
    store.knownSources = listOf(NewsSource("old", "Old"))
    // A commercial_every of 0 comes back as 1.
    assertEquals(1, api.fetchFeed().commercialEvery)
    // A feed with an empty sources list leaves the known sources as they were.
    assertEquals(listOf("old"), store.knownSources.map { it.key })
  }

  @Test fun installResults() {
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    UpdateReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
      .putExtra(Intent.EXTRA_INTENT, confirm))
    // A pending user action starts the installer's confirm activity.
    assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    UpdateReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
    // Success shows no toast.
    assertNull(ShadowToast.getLatestToast())
    UpdateReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
      .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"))
    assertEquals("Update failed: no space", ShadowToast.getTextOfLatestToast())
  }

  @Test fun serverAddress() {
    // Surrounding spaces and a trailing slash are trimmed.
    store.server = "  http://news.local:8080/ "
    assertEquals("http://news.local:8080", store.server)
    assertEquals(listOf("http://news.local:8080"), store.servers())
    // The old default address is stored as DEFAULT_SERVER.
    store.server = OLD_DEFAULT_SERVER + "/"
    assertEquals(DEFAULT_SERVER, store.server)
    liveServer = null
    assertEquals(listOf(DEFAULT_SERVER, BACKUP_SERVER), store.servers())
    assertEquals(DEFAULT_SERVER, store.activeServer)
  }

  @Test fun wantedSources() {
    store.knownSources = listOf(NewsSource("world", "World"), NewsSource("local", "Local", optIn = true))
    // A non-opt-in source is wanted unless it is switched off, and so is an unknown key; an opt-in
    // source is wanted only when switched on.
    assertTrue(store.wants("world") && store.wants("unknown") && !store.wants("local"))
    store.sourcesOff = setOf("world")
    store.sourcesOn = setOf("local")
    assertTrue(!store.wants("world") && store.wants("local"))
  }

  @Test fun heardHistoryExpiresAfter30Days() {
    val now = System.currentTimeMillis() / 1000
    // Heard times are seeded in seconds straight into the preferences. markHeard then drops
    // entries older than 30 days: story 1, at 31 days, goes, while story 2, at 29 days, stays.
    app.getSharedPreferences("newsreader", 0).edit()
      .putString("heard", JSONObject().put("1", now - 31 * 86400).put("2", now - 29 * 86400).toString()).commit()
    store.markHeard(3)
    assertFalse(store.isHeard(1))
    assertTrue(store.isHeard(2) && store.isHeard(3))
  }

  @Test fun pendingEventsKeepTheNewest2000() {
    repeat(2003) { store.queueEvent("story_start", it.toLong(), null) }
    val q = store.pendingEvents()
    assertEquals(2000, q.length())
    // After 2003 events, the queue keeps the newest 2000, so ids 0 to 2 are dropped and the first
    // left is 3.
    assertEquals(3L, q.getJSONObject(0).getLong("story_id"))
    store.dropEvents(1999)
    // dropEvents(1999) removes from the front, leaving only id 2002.
    assertEquals(2002L, store.pendingEvents().getJSONObject(0).getLong("story_id"))
  }

  private fun clip(version: String, feed: String?, sponsor: String = version) = Sponsor(version, feed, version, "", null, sponsor)
  private val story = Story(1, "world", "t", 0, "s", "")

  @Test fun sponsorAfterStory() {
    val generic = Feed(emptyList(), listOf(clip("g1", null), clip("t1", "tech")), emptyList())
    assertEquals("g1", generic.sponsorAfter(story, 0)!!.version)
    val own = Feed(emptyList(), listOf(clip("w1", "world"), clip("w2", "world"), clip("g1", null)), emptyList())
    val picks = (0 until 20).map { own.sponsorAfter(story, it)!!.version }
    // Over 20 slot indexes, a story gets only its own feed's clips and never the same one twice in
    // a row.
    assertTrue(picks.all { it != "g1" } && picks.zipWithNext().all { (a, b) -> a != b })
    assertNull(Feed(emptyList(), emptyList(), emptyList()).sponsorAfter(story, 0))
  }

  @Test fun commercialsRotateAcrossSponsors() {
    val feed = Feed(emptyList(), emptyList(), emptyList(), listOf(clip("a1", null, "A"), clip("a2", null, "A"), clip("b1", null, "B")))
    // With no previous commercial, A comes first. After A the rotation moves to B, and after B it
    // returns to A's next version, a2 following a1.
    assertEquals("A", feed.nextCommercial(null, null)!!.sponsor)
    assertEquals("b1", feed.nextCommercial("A", "a1")!!.version)
    assertEquals("a2", feed.nextCommercial("B", "a1")!!.version)
  }
}
