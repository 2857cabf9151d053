package com.evsatix.app

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The service's jobs, with a media browser in the car's part. */
class PlaybackTest : Host() {
  private fun MediaBrowser.current() = currentMediaItem?.mediaId
  /**
   * Returns the item's stream URI as text, so tests can see which server and token it uses.
   */
  private fun MediaBrowser.uri(i: Int) = getMediaItemAt(i).localConfiguration?.uri.toString()

  @Test fun playsUnheardNewsNewestFirstWithSponsorsBetween() {
    val b = browser()
    b.playUnheard()
    // Stories run newest first, and each sponsor id carries its version and its slot index.
    assertEquals(listOf("story:103", "sponsor:g1:0", "story:102", "sponsor:w1:1", "story:101"), b.ids())
    assertEquals("3 unheard stories", PlayerStatus.text)
  }

  @Test fun bilingualOldestFirstWithToken() {
    store.bilingual = true
    store.newestFirst = false
    store.token = "a b"
    // "local" is an opt-in source, so story 104 appears only because it is switched on here.
    store.sourcesOn = setOf("local")
    val b = browser()
    b.playUnheard()
    assertEquals(listOf("story:101", "storyja:101", "sponsor:w1:0", "story:102", "sponsor:w1:1", "story:103",
      "sponsor:g1:2", "story:104"), b.ids())
    // The token "a b" is URL-encoded to a%20b, and the Japanese clip comes straight after its
    // English story.
    assertEquals("${server.base}/audio/ja.mp3?token=a%20b", b.uri(1))
    until { server.requests.any { it.startsWith("GET /audio/news.mp3?token=a%20b ") } }
    assertEquals("4 unheard stories", PlayerStatus.text)
  }

  @Test fun carBrowsing() {
    val b = browser()
    assertEquals("root", await(b.getLibraryRoot(null)).value!!.mediaId)
    fun child() = await(b.getChildren("root", 0, 10, null)).value!!.single().mediaMetadata.title.toString()
    assertEquals("Play 3 unheard stories", child())
    assertEquals("Play unheard news", await(b.getItem("unheard")).value!!.mediaMetadata.title.toString())
    // Marking stories heard changes the count in the browse child's title at the next getChildren.
    listOf(101L, 102L).forEach(store::markHeard)
    assertEquals("Play 1 unheard story", child())
    store.markHeard(103)
    assertEquals("You're all caught up", child())
    // With the server down, the child item reports the failure instead of a count.
    server.stop()
    assertEquals("Cannot reach the news server", child())
  }

  @Test fun playbackResumptionBuildsTheQueueUnlessAllIsHeard() {
    val b = browser()
    listOf(101L, 102L, 103L).forEach(store::markHeard)
    // play() on an empty browser makes the service rebuild the queue; when every story is heard,
    // the queue stays empty.
    b.play()
    until { server.requests.any { it.startsWith("GET /api/feed") } }
    until(10) { PlayerStatus.text.startsWith("You're all caught up") }
    assertEquals(0, b.mediaItemCount)
    store.clearHeard()
    b.play()
    until { b.isPlaying }
    assertEquals("story:103", b.current())
  }

  @Test fun listeningHistory() {
    val b = browser()
    b.playUnheard()
    until(100) { b.current() == "story:102" }
    b.seekToNextMediaItem()
    until { events().contains("story_skip 102") }
    // A story played to its end is logged as complete, while one left early is logged as a skip.
    // Both kinds end up marked heard.
    assertEquals(listOf("story_start 103", "story_complete 103", "sponsor_start g1", "sponsor_complete g1",
      "story_start 102", "story_skip 102", "sponsor_start ad-acme"), events())
    assertTrue(store.isHeard(103) && store.isHeard(102) && !store.isHeard(101))
    b.playUnheard()
    until { b.ids() == listOf("story:101") }
  }

  @Test fun commercialBreakTakesTheSponsorSlotInRotation() {
    // With Acme as the last commercial sponsor, the rotation picks Globex next.
    store.lastCommercialSponsor = "Acme"
    val b = browser()
    b.playUnheard()
    until(100) { b.current() == "story:102" }
    until { b.ids()[3].startsWith("sponsor:ad-globex:ad") }
    until(100) { b.current()!!.startsWith("sponsor:ad-globex") }
    assertEquals(0, store.sinceBreak)
    assertEquals("Globex", store.lastCommercialSponsor)
    assertEquals("ad-globex", store.lastCommercial)
  }

  @Test fun refillsWhenTheQueueEnds() {
    feed { put("stories", JSONArray().put(getJSONArray("stories").getJSONObject(0))) }
    val b = browser()
    b.playUnheard()
    assertEquals(listOf("story:101"), b.ids())
    // Renaming the only story gives the next fetch an unheard id, which refills the queue when it
    // runs out.
    feed { getJSONArray("stories").getJSONObject(0).put("id", 105) }
    until(100) { b.ids() == listOf("story:105") && b.isPlaying }
  }

  @Test fun newStoryCheckWeavesInNewAndDropsGone() {
    // Long audio keeps story 103 playing while the timed new-story check runs.
    longStories(200)
    val b = browser()
    b.playUnheard()
    feed {
      val s = getJSONArray("stories")
      s.put(JSONObject(s.getJSONObject(1).toString()).put("id", 105).put("pub_ts", 1765900000))
      // The copy of the second story gets the new id 105, and removing index 1 drops story 102
      // from the feed.
      s.remove(1)
    }
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(NEW_STORY_CHECK_MS))
    until { "story:105" in b.ids() }
    // Story 105 takes the place of the dropped 102, and its sponsor slot is labelled n105 instead
    // of an index.
    assertEquals(listOf("story:103", "sponsor:g1:0", "story:105", "sponsor:w1:n105", "story:101"), b.ids())
    assertEquals("1 new story coming up", PlayerStatus.text)
  }

  @Test fun bilingualAndSourcesChangeMidQueue() {
    val b = browser()
    b.playUnheard()
    store.bilingual = true
    PlayerStatus.onBilingualChanged!!()
    until { "storyja:101" in b.ids() }
    assertEquals("story:101", b.ids()[b.ids().indexOf("storyja:101") - 1])
    store.sourcesOff = setOf("world")
    PlayerStatus.onSourcesChanged!!()
    until { b.ids() == listOf("story:103", "sponsor:g1:0") }
    store.sourcesOff = emptySet()
    PlayerStatus.onSourcesChanged!!()
    until { b.mediaItemCount == 6 }
    // The slot suffixes are stripped before comparing, since the rebuilt queue numbers its
    // sponsors anew.
    assertEquals(listOf("story:103", "sponsor:g1", "story:102", "sponsor:w1", "story:101", "storyja:101"),
      b.ids().map { it.split(":").take(2).joinToString(":") })
    // Dropping a source behind the playing story still lets a skip count.
    until(100) { b.current() == "story:102" }
    store.sourcesOff = setOf("tech")
    PlayerStatus.onSourcesChanged!!()
    until { b.ids().first() == "story:102" }
    b.seekToNextMediaItem()
    until { events().contains("story_skip 102") }
    assertTrue(store.isHeard(102))
  }

  @Test fun smartPrevious() {
    longStories(10)
    val b = browser()
    b.playUnheard()
    until(100) { b.currentPosition > 4000 }
    b.seekToPrevious()
    until { b.currentPosition < 1000 }
    assertEquals("story:103", b.current())
    b.seekTo(2, 0)
    until(100) { b.current() == "story:102" && b.currentPosition > 500 }
    b.seekToPrevious()
    until { b.current() == "story:103" }
  }

  @Test fun goneItemIsSkipped() {
    // The third story in the feed, 103 in the order feedFetch shows, gets audio the server cannot
    // serve.
    feed { getJSONArray("stories").getJSONObject(2).put("audio", "/audio/gone.mp3") }
    val b = browser()
    b.setMediaItem(MediaItem.Builder().setMediaId("unheard").build())
    b.prepare()
    b.play()
    until(100) { b.current() == "sponsor:g1:0" && b.isPlaying }
  }

  @Test fun connectionErrorsRetryThenMoveTheQueueToTheOtherServer() {
    store.server = DEFAULT_SERVER
    liveServer = server.base
    val b = browser()
    b.playUnheard()
    server.stop()
    until(100) { PlayerStatus.text == "Connection problem, retrying..." }
    until(100) { PlayerStatus.text == "Connection problem, using the backup server" }
    val at = b.currentMediaItemIndex
    assertTrue((at until b.mediaItemCount).all { b.uri(it).startsWith("$DEFAULT_SERVER/audio/") })
    // Items before the current one keep their old URIs; only the current item onward is moved to
    // the other server.
    assertTrue(b.uri(0).startsWith(server.base))
    assertEquals(DEFAULT_SERVER, liveServer)
  }

  @Test fun swipedAwayStopsUnlessPlaying() {
    val service = startService()
    val b = browser()
    b.playUnheard()
    // Removing the task while playing keeps the service running; once paused, the same call stops
    // it.
    service.onTaskRemoved(null)
    assertFalse(shadowOf(service).isStoppedBySelf)
    b.pause()
    until { !service.sessions.single().player.playWhenReady }
    service.onTaskRemoved(null)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
