package com.evsatix.app

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/*
 * Shared internal constants: two string ids and a 120,000 ms interval.
 */
internal const val ROOT_ID = "root"
internal const val UNHEARD_ID = "unheard"

/** How often the service looks for new stories. */
internal const val NEW_STORY_CHECK_MS = 2 * 60_000L

// PlaybackService - runs in the background, keeps playing even with the
// screen off. Android Auto browses it as a MediaLibraryService
// (browse root -> one item -> plays the unheard stories).
class PlaybackService : MediaLibraryService() {

    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibraryService.MediaLibrarySession
    private lateinit var store: Store
    private lateinit var api: Api
    /**
     * Single worker thread, so network work (feed builds, browse counts, event flushes) runs off
     * the main thread and one task at a time, in submission order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Player and PlayerStatus changes made from io work are posted back through this handler onto
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var current: MediaItem? = null
    private var currentIndex = -1

    // publication timestamps by mediaId, so new stories get inserted in date position.
    // Concurrent: playlist builds write them on io while the main thread reads and writes them.
    private val pubTimes = ConcurrentHashMap<String, Long>()
    private val storyFeeds = ConcurrentHashMap<String, String>()
    private val storyObjs = ConcurrentHashMap<String, Story>() // for bilingual Japanese
    private var commercialEvery = 5
    private var adFeed: Feed? = null
    // Every 2 minutes, quietly check whether the server has new unheard stories
    // and weave them in.
    private val newStoryCheck = object : Runnable {
        override fun run() {
            checkForNewStories()
            // Reschedules itself, so the check repeats every 120 s until onDestroy removes it.
            main.postDelayed(this, NEW_STORY_CHECK_MS)
        }
    }
    private var knownIds: Set<Long> = emptySet()
    private var lastCounted: String? = null

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        api = Api(store)
        player = ExoPlayer.Builder(this)
            // Speech content; `true` lets the player handle audio focus.
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true) // pause when headphones unplug
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .also {
                it.addListener(listener)
            }

        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // Wrap the player so the previous buttons route to my go-back logic
        // rather than ExoPlayer's raw item-to-item step.
        session = MediaLibraryService.MediaLibrarySession.Builder(this, BackAwarePlayer(player), callback)
            .setSessionActivity(openApp)
            .build()
        main.postDelayed(newStoryCheck, NEW_STORY_CHECK_MS)
        // Switching sources or bilingual mode mid-queue must reach the stories
        // already waiting, not just the next build.
        PlayerStatus.onSourcesChanged = { applySourceChoice() }
        PlayerStatus.onBilingualChanged = { applyBilingual() }
    }

    override fun onGetSession(info: MediaSession.ControllerInfo) = session

    // Swiped away from recents: keep running only while something is playing.
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Paused or empty queue ends the service; a playing queue keeps it alive after the swipe.
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // The periodic check and the settings hooks are detached before the player is released.
        main.removeCallbacks(newStoryCheck)
        PlayerStatus.onSourcesChanged = null
        PlayerStatus.onBilingualChanged = null
        session.release()
        player.release()
        // Accepts no new tasks after this; already queued ones still run.
        io.shutdown()
        super.onDestroy()
    }

    private fun isStoryPart(id: String): Boolean =
        id.startsWith("story:") || id.startsWith("storyja:")

    // Index just past the item at `i`; for a story that also skips its
    // Japanese versions and its sponsor.
    private fun afterStory(i: Int): Int {
        // Example: [story:1, storyja:1, sponsor:0, story:2] gives afterStory(0) = 3. For a
        // non-story item at i this is simply i + 1.
        var j = i + 1
        if (!isStoryPart(player.getMediaItemAt(i).mediaId)) return j
        while (j < player.mediaItemCount && player.getMediaItemAt(j).mediaId.startsWith("storyja:")) j++
        if (j < player.mediaItemCount && player.getMediaItemAt(j).mediaId.startsWith("sponsor:")) j++
        return j
    }

    // Live-toggle bilingual mode on whatever is currently queued - existing
    // English stories get their Japanese version added/removed in place.
    private fun applyBilingual() {
        if (player.mediaItemCount == 0) return
        if (store.bilingual) {
            // insert Japanese right after each English story (back to front so
            // later inserts do not shift the targets).
            var i = player.mediaItemCount - 1
            // Only the current and upcoming items gain a Japanese version; maxOf keeps the lower
            // bound at 0 when there is no current item (-1).
            while (i >= maxOf(player.currentMediaItemIndex, 0)) {
                val id = player.getMediaItemAt(i).mediaId
                val st = storyObjs[id]
                // Skips stories that already have their Japanese item next, so toggling on twice
                // never duplicates it.
                val nextIsJa = i + 1 < player.mediaItemCount && player.getMediaItemAt(i + 1).mediaId.startsWith("storyja:")
                // storyObjs only holds stories built by this service, so an English item without
                // an entry gets no Japanese version.
                if (id.startsWith("story:") && st?.audioJaUrl != null && !nextIsJa) {
                    player.addMediaItem(i + 1, jaItem(st))
                }
                i--
            }
        } else {
            for (i in player.mediaItemCount - 1 downTo 0) {
                // A Japanese item that is playing right now is left to finish; all others are
                // removed, including ones already played.
                if (player.getMediaItemAt(i).mediaId.startsWith("storyja:") && i != player.currentMediaItemIndex) {
                    player.removeMediaItem(i)
                }
            }
        }
        // Removals before the current item shift its index, so the cached index is resynced for
        // the forward-skip check in onMediaItemTransition.
        currentIndex = player.currentMediaItemIndex
    }

    // Reflect the Sources screen immediately: drop queued stories whose source
    // is now turned off (the current one finishes first), then top up now.
    private fun applySourceChoice() {
        // Back to front so a removal never shifts an index still to be visited. Only "story:" ids
        // are in storyFeeds, so Japanese and sponsor items are skipped here.
        for (i in player.mediaItemCount - 1 downTo 0) {
            val id = player.getMediaItemAt(i).mediaId
            val f = storyFeeds[id] ?: continue
            if (store.wants(f) || i == player.currentMediaItemIndex) continue
            var end = i + 1 // swallow this story's ja + sponsor too
            val cur = player.currentMediaItemIndex
            // The end index is exclusive and never reaches the playing item, so the current item
            // survives even if it belongs to the dropped story.
            while (end < player.mediaItemCount && end != cur && player.getMediaItemAt(end).mediaId.startsWith("storyja:")) end++
            if (end < player.mediaItemCount && end != cur && player.getMediaItemAt(end).mediaId.startsWith("sponsor:")) end++
            player.removeMediaItems(i, end)
        }
        // Removals before the current item shift its index; resync it for the forward-skip check.
        currentIndex = player.currentMediaItemIndex
        // Turning a source on takes effect here: its stories are added without waiting for the
        // 2-minute timer.
        checkForNewStories()
    }

    // Streams carry the app token as a query parameter.
    private fun withToken(url: String): String {
        val tok = store.token
        // With an empty token the URL is used unchanged.
        return if (tok.isEmpty()) url else "$url?token=${Uri.encode(tok)}"
    }

    private fun storyItem(s: Story, sponsor: Sponsor?): MediaItem {
        val mediaId = "story:${s.id}"
        // These maps are keyed by the item's mediaId so other parts of the app can look them up
        // per item.
        if (sponsor != null) PlayerStatus.sponsors[mediaId] = sponsor
        s.link?.let { PlayerStatus.links[mediaId] = it }
        pubTimes[mediaId] = s.pubTs
        storyFeeds[mediaId] = s.feed
        storyObjs[mediaId] = s
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setUri(withToken(s.audioUrl))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(s.title)
                    .setArtist(s.source)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_NEWS)
                    .setIsPlayable(true)
                    .setIsBrowsable(false)
                    .build()
            )
            .build()
    }

    // Same story, Japanese TTS (bilingual mode) - shipped after the English version.
    private fun jaItem(s: Story): MediaItem {
        val mediaId = "storyja:${s.id}"
        // share the English item's sponsor
        PlayerStatus.sponsors["story:${s.id}"]?.let { PlayerStatus.sponsors[mediaId] = it }
        s.link?.let { PlayerStatus.links[mediaId] = it }
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setUri(withToken(s.audioJaUrl!!))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(s.title)
                    .setArtist("${s.source} · 日本語")
                    .setMediaType(MediaMetadata.MEDIA_TYPE_NEWS)
                    .setIsPlayable(true)
                    .setIsBrowsable(false)
                    .build()
            )
            .build()
    }

    // English story followed by its Japanese version when bilingual mode is on.
    private fun storyItems(s: Story, sponsor: Sponsor?): List<MediaItem> {
        val list = mutableListOf(storyItem(s, sponsor))
        if (store.bilingual && s.audioJaUrl != null) list.add(jaItem(s))
        return list
    }

    // Remember the latest feed's commercials and break interval.
    private fun noteFeed(feed: Feed) {
        adFeed = feed
        commercialEvery = feed.commercialEvery
    }

    private fun isCommercial(id: String): Boolean =
        id.startsWith("sponsor:") && id.substringAfterLast(":").startsWith("ad")

    // Each story entered counts toward the next break. When the counter
    // reaches commercialEvery, put a commercial in the slot after this story -
    // replacing a plain sponsor there, or inserting one before the next story.
    private fun maybeBreakAfter(i: Int) {
        val id = player.getMediaItemAt(i).mediaId
        val feed = adFeed ?: return
        if (feed.commercials.isEmpty()) return
        // Only English story items count, and each one once in a row, so a restart or repeated
        // transition to the same story does not advance the counter.
        if (!id.startsWith("story:") || id == lastCounted) return
        lastCounted = id
        store.sinceBreak += 1
        // With commercialEvery = 5 the fifth counted story triggers a break after itself. The
        // counter is reset only when a commercial starts playing, so if one never plays, the next
        // story tries again.
        if (store.sinceBreak < commercialEvery) return
        var j = i + 1
        while (j < player.mediaItemCount && player.getMediaItemAt(j).mediaId.startsWith("storyja:")) j++
        if (j >= player.mediaItemCount) return // single-story tail, leave it
        val slotId = player.getMediaItemAt(j).mediaId
        // A plain sponsor is replaced only if something follows it; a sponsor that ends the queue,
        // or an existing commercial, is left alone.
        val atSponsor = slotId.startsWith("sponsor:") && !isCommercial(slotId) && j + 1 < player.mediaItemCount
        if (!atSponsor && !slotId.startsWith("story:")) return
        val com = feed.nextCommercial(store.lastCommercialSponsor, store.lastCommercial) ?: return
        // nanoTime makes each commercial's mediaId unique and gives it the "ad" tag isCommercial
        // looks for.
        val item = sponsorItem(com, "ad${System.nanoTime()}", "A word from our sponsors")
        if (atSponsor) player.replaceMediaItem(j, item) else player.addMediaItem(j, item)
    }

    private fun sponsorItem(sp: Sponsor, tag: String, title: String = "A word from our sponsor"): MediaItem {
        val mediaId = "sponsor:${sp.version}:$tag"
        PlayerStatus.sponsors[mediaId] = sp
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setUri(withToken(sp.audioUrl))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(sp.label)
                    .setIsPlayable(true)
                    .setIsBrowsable(false)
                    .build()
            )
            .build()
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // The current != null check keeps the final item from being recorded twice.
            if (state == Player.STATE_ENDED && current != null) {
                record(current!!, "complete")
                current = null
                currentIndex = -1
                // The root folder always holds exactly one child.
                session.notifyChildrenChanged(ROOT_ID, 1, null)
                refill()
            }
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) errorRetries = 0
        }
        override fun onPlayerError(error: PlaybackException) {
            // A bad HTTP status means this item is gone: step past it.
            if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS &&
                player.hasNextMediaItem()
            ) {
                player.seekToNextMediaItem()
                player.prepare()
                return
            }
            // Otherwise the network may be flapping: retry, up to 30 times.
            if (errorRetries++ < 30) {
                // After repeated failures, move the rest of the queue to the
                // other server and keep playing from there.
                if (errorRetries >= 2 && switchServer()) {
                    player.prepare() // re-loads the failed item from the new server
                    return
                }
                PlayerStatus.set("Connection problem, retrying...")
                // Retries after 5 s rather than immediately.
                main.postDelayed({ player.prepare() }, 5000L)
            } else {
                PlayerStatus.set("Playback stopped: ${error.message}")
            }
        }
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            val prev = current
            val prevIndex = currentIndex
            val newIndex = player.currentMediaItemIndex
            // Same-id transitions (a repeat of one item) record no completion or skip.
            if (prev != null && prev.mediaId != item?.mediaId) {
                // MEDIA_ITEM_TRANSITION_REASON_AUTO = finished, not skipped.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    record(prev, "complete")
                } else if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK && newIndex > prevIndex) {
                    // a real forward skip always advances the index.
                    record(prev, "skip")
                }
            }
            current = item
            currentIndex = newIndex
            if (item != null) {
                record(item, "start")
                val id = item.mediaId
                if (isCommercial(id)) {
                    store.sinceBreak = 0
                    // For "sponsor:<version>:<tag>" this stores the version.
                    store.lastCommercial = id.split(":")[1]
                    PlayerStatus.sponsors[id]?.let { store.lastCommercialSponsor = it.sponsor }
                }
                if (newIndex != -1) maybeBreakAfter(newIndex)
            }
            // keep Android Auto's browse view in sync with the playing item.
            session.notifyChildrenChanged(ROOT_ID, 1, null)
        }
    }

    // Android Auto browsing: a root folder holding one "play unheard" item;
    // whatever is requested, the player gets a freshly built session.
    private val callback = object : MediaLibraryService.MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibraryService.MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val root = MediaItem.Builder()
                .setMediaId(ROOT_ID)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build()
                )
                .build()
            return Futures.immediateFuture(LibraryResult.ofItem(root, params))
        }

        override fun onGetChildren(
            session: MediaLibraryService.MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            Futures.submit(Callable { LibraryResult.ofItemList(ImmutableList.of(describeUnheard()), params) }, io)

        override fun onGetItem(
            session: MediaLibraryService.MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(unheardItem(), null))

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<List<MediaItem>> =
            Futures.submit(Callable<List<MediaItem>> { buildPlaylist() }, io)

        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            Futures.submit(Callable {
                val items = buildPlaylist()
                // An empty playlist fails the future, so resumption is refused instead of starting
                // an empty queue.
                check(items.isNotEmpty()) { "nothing to play" }
                MediaSession.MediaItemsWithStartPosition(items, 0, 0L)
            }, io)
    }

    // After the queue runs out, build a fresh one so it keeps playing.
    // Runs on `io` since building calls the network.
    private var refilling = false

    private fun refill() {
        // Guards against two overlapping builds; the flag is only read and written on the main
        // thread.
        if (refilling) return
        refilling = true
        val task = Futures.submit<List<MediaItem>>({ buildPlaylist() }, io)
        task.addListener({
            refilling = false
            // A failed or empty build leaves the ended queue as it is.
            val items = runCatching { task.get() }.getOrDefault(emptyList())
            if (items.isNotEmpty()) {
                // Replaces the whole ended queue.
                player.setMediaItems(items)
                player.prepare()
                player.play()
            }
        }, { main.post(it) })
    }

    // Consecutive playback errors; reset once playback is running again.
    private var errorRetries = 0

    // Move the current and upcoming items that stream from the failing server
    // over to the other configured server.
    private fun switchServer(): Boolean {
        val servers = store.servers()
        val idx = player.currentMediaItemIndex
        if (idx == -1) return false
        val curUri = player.getMediaItemAt(idx).localConfiguration?.uri?.toString() ?: return false
        val base = servers.firstOrNull { curUri.startsWith(it) } ?: return false
        val alt = servers.firstOrNull { it != base } ?: return false
        // Only the current and later items move; earlier ones keep their old server.
        for (i in idx until player.mediaItemCount) {
            val old = player.getMediaItemAt(i).localConfiguration?.uri?.toString() ?: continue
            if (!old.startsWith(base)) continue
            // Example: base + "/a.mp3?token=x" becomes alt + "/a.mp3?token=x", so the token query
            // is kept.
            player.replaceMediaItem(i, player.getMediaItemAt(i).buildUpon()
                .setUri(alt + old.removePrefix(base)).build())
        }
        liveServer = alt
        PlayerStatus.set("Connection problem, using the backup server")
        return true
    }

    // Build the next listening session: the unheard stories from wanted
    // sources, in the chosen date order, with sponsors between them.
    private fun buildPlaylist(): List<MediaItem> {
        val feed = try {
            api.fetchFeed()
        } catch (e: Exception) {
            // Any fetch failure yields an empty playlist with a status message.
            main.post { PlayerStatus.set("Cannot reach server: ${e.message}") }
            return emptyList()
        }
        val feedIds = feed.stories.map { it.id }.toHashSet()
        // knownIds takes every feed id, heard or not, so only ids absent from this feed count as
        // new later.
        main.post { noteFeed(feed); knownIds = feedIds } // stories already in the feed are not new
        val unHeard = feed.stories.filter { !store.isHeard(it.id) && store.wants(it.feed) }
        val order = if (store.newestFirst) unHeard.sortedByDescending { it.pubTs }
                    else unHeard.sortedBy { it.pubTs } // oldest-first listening order
        val items = mutableListOf<MediaItem>()
        order.forEachIndexed { i, story ->
            val sp = feed.sponsorAfter(story, i)
            items.addAll(storyItems(story, sp))
            // No sponsor after the last story. Example: 3 stories, each with a sponsor, give
            // story, sponsor, story, sponsor, story.
            if (sp != null && i < order.size - 1) items.add(sponsorItem(sp, "$i"))
        }
        main.post {
            PlayerStatus.set(
                if (order.isEmpty()) "You're all caught up. No new stories."
                else "${order.size} unheard ${if (order.size == 1) "story" else "stories"}"
            )
        }
        return items
    }

    // Periodic background check: one cheap feed request; if there are new unheard
    // stories that are NOT already in the current list, queue them in, in date
    // order, without disturbing what is playing.
    private var checking = false
    private fun checkForNewStories() {
        // Skipped while a check or a refill is in flight.
        if (checking || refilling) return
        if (!player.playWhenReady || player.mediaItemCount == 0) return
        if (player.playbackState == Player.STATE_ENDED) return // refill() owns that path
        checking = true
        io.execute {
            // A failed check is dropped silently; the timer tries again in 2 minutes.
            val feed = try { api.fetchFeed() } catch (e: Exception) { null }
            main.post {
                checking = false
                if (feed != null) addNewStories(feed)
            }
        }
    }

    private fun addNewStories(feed: Feed) {
        noteFeed(feed) // keeps commercial_every / adFeed current
        // Checked again because the queue may have ended while the request was in flight.
        if (player.mediaItemCount == 0 || player.playbackState == Player.STATE_ENDED) return
        val feedIds = feed.stories.map { it.id }.toHashSet()
        // Runs before inQueue is built, so a story dropped here is not counted as queued.
        dropGone(feedIds)
        val inQueue = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }.toSet()
        val candidates = feed.stories.filter {
            !store.isHeard(it.id) && store.wants(it.feed) && "story:${it.id}" !in inQueue
        }
        // Never seen in an earlier feed; these are sorted newest first whatever the listening
        // order.
        val trulyNew = candidates.filter { it.id !in knownIds }.sortedByDescending { it.pubTs }
        // Seen before but not queued, for example after a source is switched back on.
        val returning = candidates.filter { it.id in knownIds }
        knownIds = knownIds + feedIds
        // Restored stories go back to their slot by date; truly new ones all
        // land after the current story.
        val byDate = if (store.newestFirst) returning.sortedByDescending { it.pubTs } else returning.sortedBy { it.pubTs }
        // Inserted one at a time so each placement sees the stories placed before it.
        for (s in byDate) insertStories(placeByDate(s), listOf(s), feed)
        if (trulyNew.isNotEmpty()) {
            insertStories(afterStory(player.currentMediaItemIndex), trulyNew, feed)
            PlayerStatus.set("${trulyNew.size} new ${if (trulyNew.size == 1) "story" else "stories"} coming up")
        }
    }

    // Drop upcoming stories that are no longer in the feed, together with
    // their Japanese versions and sponsor, so the queue mirrors the feed.
    // The current story finishes first.
    private fun dropGone(inFeed: Set<Long>) {
        val cur = player.currentMediaItemIndex
        var i = player.mediaItemCount - 1
        // Only items after the current one are checked; the current item and everything before it
        // are kept.
        while (i > cur) {
            val id = player.getMediaItemAt(i).mediaId
            if (id.startsWith("story:")) {
                val sid = id.removePrefix("story:").toLongOrNull()
                if (sid != null && sid !in inFeed) {
                    var end = i + 1 // swallow this story's ja + sponsor
                    while (end < player.mediaItemCount && player.getMediaItemAt(end).mediaId.startsWith("storyja:")) end++
                    if (end < player.mediaItemCount && player.getMediaItemAt(end).mediaId.startsWith("sponsor:")) end++
                    player.removeMediaItems(i, end)
                }
            }
            i--
        }
    }

    // Insertion index that keeps the upcoming story order - which is plain
    // feed order: newest-first or oldest-first. Walks the upcoming story
    // items, which is robust to sponsors sitting between them.
    private fun placeByDate(s: Story): Int {
        var j = afterStory(player.currentMediaItemIndex)
        while (j < player.mediaItemCount) {
            val id = player.getMediaItemAt(j).mediaId
            if (id.startsWith("story:")) {
                // A story with no recorded time counts as 0, the oldest.
                val ts = pubTimes[id] ?: 0L
                // newest-first: go right before the first strictly older item.
                val before = if (store.newestFirst) s.pubTs > ts else s.pubTs < ts
                if (before) return j
                j = afterStory(j)
            } else j++
        }
        return player.mediaItemCount
    }

    // Insert stories at `at`, each followed by its sponsor unless it would end the queue.
    private fun insertStories(at: Int, stories: List<Story>, feed: Feed) {
        val items = mutableListOf<MediaItem>()
        // The story right before the gap gets its sponsor first.
        if (at > 0) {
            val prevId = player.getMediaItemAt(at - 1).mediaId
            if (prevId.startsWith("story:") || prevId.startsWith("storyja:")) {
                PlayerStatus.sponsors[prevId]?.let { items.add(sponsorItem(it, "a${System.nanoTime()}")) }
            }
        }
        stories.forEachIndexed { i, s ->
            val sp = feed.sponsorAfter(s, i)
            items.addAll(storyItems(s, sp))
            // Every inserted story gets its sponsor except the last one when the insert ends the
            // queue.
            if (sp != null && (i < stories.size - 1 || at < player.mediaItemCount)) {
                items.add(sponsorItem(sp, "n${s.id}"))
            }
        }
        player.addMediaItems(at, items)
    }

    // Previous behaves like a story player's: deep in a story (past 3s) it
    // restarts the current story; otherwise it goes to the previous story
    // from the top, or to the top of the current item if there is none.
    private fun goBack() {
        val i = player.currentMediaItemIndex
        if (player.mediaItemCount == 0 || i == -1) return
        val id = player.getMediaItemAt(i).mediaId
        // 3000 ms into an English or Japanese item restarts it; sponsors never restart.
        if ((id.startsWith("story:") || id.startsWith("storyja:")) && player.currentPosition > 3000) {
            player.seekTo(0)
            return
        }
        var j = i - 1
        // Steps back to the nearest English story item, so from early in a Japanese version this
        // lands on its own English version.
        while (j >= 0 && !player.getMediaItemAt(j).mediaId.startsWith("story:")) j--
        if (j >= 0) player.seekTo(j, 0) else player.seekTo(0) // at the first story: top of current
        // After an error or stop the player is idle and must be prepared before it can play.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    // Routes the previous buttons of the notification, lock screen and
    // Android Auto to the smart go-back.
    private inner class BackAwarePlayer(p: Player) : ForwardingPlayer(p) {
        override fun seekToPrevious() = goBack()
        override fun seekToPreviousMediaItem() = goBack()
    }

    private fun record(item: MediaItem, phase: String) {
        // "story:12" splits to ["story", "12"]; "sponsor:3:ad9" gives id[1] = "3".
        val id = item.mediaId.split(":")
        when (id[0]) {
            "story" -> {
                val storyId = id[1].toLong()
                // Marked heard on "complete" or "skip", never on "start".
                if (phase != "start") store.markHeard(storyId)
                store.queueEvent("story_$phase", storyId, null)
            }
            "sponsor" -> store.queueEvent("sponsor_$phase", null, id[1])
            else -> return
        }
        io.execute {
            api.flushEvents()
        }
    }

    private fun unheardItem(title: String = "Play unheard news", subtitle: String? = null): MediaItem =
        MediaItem.Builder()
            .setMediaId(UNHEARD_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setArtist(subtitle)
                    .setIsPlayable(true)
                    .setIsBrowsable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                    .build()
            )
            .build()

    // The single browsable entry, titled with how many unheard stories wait.
    private fun describeUnheard(): MediaItem = try {
        // Network call; runs on io through onGetChildren.
        val n = api.fetchFeed().stories.count { !store.isHeard(it.id) && store.wants(it.feed) }
        when (n) {
            0 -> unheardItem("You're all caught up", "Tap to check for new stories")
            1 -> unheardItem("Play 1 unheard story")
            else -> unheardItem("Play $n unheard stories")
        }
    } catch (e: Exception) {
        unheardItem("Cannot reach the news server", "Tap to try again")
    }
}
