package com.evsatix.app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import com.evsatix.stubs.NewsServer
import java.io.File
import java.util.concurrent.Future
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Runs the app under Robolectric against the stand-in server on a copy of stubs/data. */
@RunWith(RobolectricTestRunner::class)
abstract class Host {
  lateinit var data: File
  lateinit var server: NewsServer
  lateinit var store: Store
  val app get() = RuntimeEnvironment.getApplication()
  private var serviceController: ServiceController<PlaybackService>? = null

  @Before fun startServer() {
    data = File.createTempFile("data", "").apply { delete() }
    File("stubs/data").copyRecursively(data)
    server = NewsServer(data).start()
    store = Store(app)
    store.server = server.base
    liveServer = null
    MainActivity::class.java.classLoader!!.loadClass("com.evsatix.app.MainActivityKt")
      .getDeclaredField("lastUpdateCheck").apply { isAccessible = true }.setLong(null, 0L)
    PlayerStatus.sponsors.clear()
    PlayerStatus.links.clear()
  }

  @After fun stopAll() {
    serviceController?.destroy()
    server.stop()
    data.deleteRecursively()
  }

  fun feed(edit: JSONObject.() -> Unit) {
    val f = File(data, "feed.json")
    f.writeText(JSONObject(f.readText()).apply(edit).toString())
  }

  fun startService(): PlaybackService {
    val controller = Robolectric.buildService(PlaybackService::class.java).create()
    serviceController = controller
    val component = ComponentName(app, PlaybackService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(component,
      controller.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(component)))
    return controller.get()
  }

  lateinit var screen: MainActivity
  lateinit var service: PlaybackService

  /** Opens the screen, as the launcher does, with the service there to connect to. */
  fun open() {
    service = startService()
    screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  fun text(id: Int) = screen.findViewById<TextView>(id)!!.text.toString()
  fun shown(id: Int) = screen.findViewById<View>(id)!!.visibility == View.VISIBLE
  fun click(id: Int) = screen.findViewById<View>(id)!!.performClick()

  fun browser(): MediaBrowser {
    if (serviceController == null) startService()
    val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
    return await(MediaBrowser.Builder(app, token).buildAsync())
  }

  /** The car's or the screen's "play unheard news": waits until the queue is built and playing. */
  fun MediaBrowser.playUnheard() {
    setMediaItem(MediaItem.Builder().setMediaId("unheard").build())
    prepare()
    play()
    until { isPlaying }
  }

  fun Player.ids() = (0 until mediaItemCount).map { getMediaItemAt(it).mediaId }

  fun <T> await(f: Future<T>): T {
    until { f.isDone }
    return f.get()
  }

  /** Runs the main looper until [cond] holds, moving the clock [stepMs] each round (playback time). */
  fun until(stepMs: Long = 0, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
      Thread.sleep(5)
    }
  }

  /** Runs the main looper for [rounds] short rounds, moving the clock [stepMs] each round. */
  fun settle(rounds: Int = 20, stepMs: Long = 0) = repeat(rounds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
    Thread.sleep(5)
  }

  /** Makes the stories' audio [seconds] long (silent MP3 frames of 36 ms, as in stubs/data). */
  fun longStories(seconds: Int) {
    val frame = byteArrayOf(-1, -5, 0x18, -64) + ByteArray(140)
    File(data, "audio/news.mp3").writeBytes(ByteArray(seconds * 28 * 144) { frame[it % 144] })
  }

  /** The kinds and ids of the events the stand-in server received, e.g. "story_skip 102". */
  fun events() = File(data, "events.log").takeIf { it.exists() }?.readLines().orEmpty().flatMap { line ->
    val a = JSONObject(line).getJSONArray("events")
    (0 until a.length()).map { a.getJSONObject(it).let { e -> "${e.getString("kind")} ${e.opt("story_id") ?: e.opt("sponsor_version")}" } }
  }
}
