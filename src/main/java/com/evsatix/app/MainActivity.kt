/*
 * The app's one screen: now playing, status, progress, transport, refresh, sponsor card, article
 * link, settings and sources, and the self-update banner. Holds one file-private Long,
 * lastUpdateCheck, which starts at zero.
 */
package com.evsatix.app

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlin.concurrent.thread

/**
 * Lives at file level, so it outlasts any one MainActivity instance. Because it starts at zero,
 * the first onResume in a process always passes the hourly gate in checkForUpdate. Host resets it
 * by reflection before each test.
 */
private var lastUpdateCheck = 0L

/**
 * onStart connects a MediaController to PlaybackService, and onStop releases it. Between those two
 * calls, show() redraws the whole screen from the controller's current item and from the
 * PlayerStatus maps, and the ticker redraws only the progress row.
 */
class MainActivity : Activity() {
    private lateinit var store: Store
    private lateinit var api: Api
    /**
     * All view changes go through this main-thread handler, including those started from the
     * update threads and from the controller future.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Held so that onStop can release the controller even if the connection is still pending.
     */
    private var connecting: ListenableFuture<MediaController>? = null
    /**
     * Stays null until the connection completes and after onStop. While it is null, the transport
     * buttons do nothing and show() draws an empty screen.
     */
    private var controller: MediaController? = null

    private val listener = object : Player.Listener {
        // Any batch of player events redraws everything; show() only sets views, so calling it
        // repeatedly is harmless.
        override fun onEvents(player: Player, events: Player.Events) = show()
    }

    // Moves the progress bar and times once a second while the screen is shown.
    private val ticker = object : Runnable {
        override fun run() {
            showProgress()
            // Reschedules itself each second until onStop removes it.
            ui.postDelayed(this, 1000)
        }
    }

    /**
     * The !! makes a missing view id fail fast with an exception.
     */
    private fun <T : View> v(id: Int): T = findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = Store(this)
        api = Api(store)
        v<ImageView>(R.id.logo).setImageResource(R.drawable.logo_reversed)
        v<View>(R.id.play).setOnClickListener {
            // A tap before the controller connects is ignored.
            val c = controller ?: return@setOnClickListener
            when {
                // An empty queue, as after a fresh start, gets a new unheard queue instead of a
                // play() that would do nothing.
                c.mediaItemCount == 0 -> playUnheard(c)
                c.isPlaying -> c.pause()
                else -> c.play()
            }
        }
        v<View>(R.id.previous).setOnClickListener { controller?.seekToPrevious() }
        v<View>(R.id.next).setOnClickListener { controller?.seekToNext() }
        // Replaces the current queue even mid-playback, so stories just heard drop out.
        v<View>(R.id.refresh).setOnClickListener { controller?.let(::playUnheard) }
        v<View>(R.id.sponsor).setOnClickListener {
            // Looks up the sponsor by the current media id; nothing happens if there is no sponsor
            // for it or the sponsor has no url.
            PlayerStatus.sponsors[currentId()]?.url?.let(::open)
        }
        v<View>(R.id.report).setOnClickListener { PlayerStatus.links[currentId()]?.let(::open) }
        v<View>(R.id.settings).setOnClickListener { showSettings() }
    }

    override fun onStart() {
        super.onStart()
        // The post lets PlayerStatus fire from any thread; onStop clears the hook so a stopped
        // screen is not updated.
        PlayerStatus.onChange = { ui.post { v<TextView>(R.id.status).text = PlayerStatus.text } }
        // Sets the text now, since onChange only reports later changes.
        v<TextView>(R.id.status).text = PlayerStatus.text
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        connecting = future
        future.addListener({
            // A failed connection leaves controller null; show() still runs so the screen is drawn
            // in either case.
            controller = runCatching { future.get() }.getOrNull()?.also { it.addListener(listener) }
            show()
        }, { ui.post(it) })
        ui.post(ticker)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen; the hourly gate inside keeps most of these calls
        // from reaching the network.
        checkForUpdate()
    }

    override fun onStop() {
        PlayerStatus.onChange = null
        ui.removeCallbacks(ticker)
        // releaseFuture releases the controller if it is connected, or cancels the pending
        // connection.
        connecting?.let { MediaController.releaseFuture(it) }
        connecting = null
        controller = null
        super.onStop()
    }

    // The service answers the UNHEARD_ID item with a fresh queue of unheard stories.
    private fun playUnheard(c: MediaController) {
        // setMediaItem replaces the whole queue with this single placeholder item.
        c.setMediaItem(MediaItem.Builder().setMediaId(UNHEARD_ID).build())
        c.prepare()
        c.play()
    }

    /**
     * Null when there is no controller or the queue is empty, so map lookups with it find nothing.
     */
    private fun currentId() = controller?.currentMediaItem?.mediaId

    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "No app can open $url", Toast.LENGTH_LONG).show()
        }
    }

    private fun show() {
        val c = controller
        val item = c?.currentMediaItem
        v<TextView>(R.id.title).text = item?.mediaMetadata?.title ?: ""
        v<TextView>(R.id.subtitle).text = item?.mediaMetadata?.artist ?: ""
        val playing = c?.isPlaying == true
        v<Button>(R.id.play).apply {
            setCompoundDrawablesWithIntrinsicBounds(0, if (playing) R.drawable.ic_pause else R.drawable.ic_play, 0, 0)
            text = if (playing) "Pause" else "Play"
        }
        // The sponsor card and the article button each appear only when PlayerStatus has an entry
        // for the current media id.
        val sponsor = item?.let { PlayerStatus.sponsors[it.mediaId] }
        v<View>(R.id.sponsor).visibility = if (sponsor != null) View.VISIBLE else View.GONE
        v<TextView>(R.id.sponsorName).text = sponsor?.sponsor ?: ""
        v<View>(R.id.report).visibility = if (item != null && PlayerStatus.links.containsKey(item.mediaId)) View.VISIBLE else View.GONE
        showProgress()
    }

    private fun showProgress() {
        val c = controller
        // Zero and negative durations (Media3 reports an unknown one as negative) become 0, so the
        // bar and times read 0:00.
        val duration = c?.duration?.takeIf { it > 0 } ?: 0L
        // Keeps the position inside 0..duration. For example, with duration 10_000 and position
        // 12_000, the elapsed time shows 0:10 and the remaining time shows -0:00.
        val position = (c?.currentPosition ?: 0L).coerceIn(0L, duration)
        v<SeekBar>(R.id.progress).apply { max = duration.toInt(); progress = position.toInt() }
        v<TextView>(R.id.elapsed).text = time(position)
        v<TextView>(R.id.remaining).text = "-" + time(duration - position)
    }

    /**
     * Minutes are not wrapped into hours: 125_000 ms gives "2:05" and 3_700_000 ms gives "61:40".
     */
    private fun time(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

    // Settings and sources in one platform dialog; saving fires the service's live hooks.
    private fun showSettings() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 24, 48, 0) }
        fun field(hint: String, value: String) = EditText(this).apply { this.hint = hint; setText(value); box.addView(this) }
        fun check(label: String, on: Boolean) = CheckBox(this).apply { text = label; isChecked = on; box.addView(this) }
        val server = field("Server address", store.server)
        val name = field("Your name", store.name)
        val token = field("Access token", store.token)
        val newest = check("Newest first", store.newestFirst)
        val bilingual = check("Bilingual (English + Japanese)", store.bilingual)
        box.addView(TextView(this).apply { text = "Sources" })
        // Each known source is paired with its checkbox, which starts ticked when store.wants says
        // the source is wanted.
        val sources = store.knownSources.map { it to check(it.name, store.wants(it.key)) }
        AlertDialog.Builder(this)
            .setTitle("Settings")
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Forget heard stories") { _, _ -> store.clearHeard() }
            .setPositiveButton("Save") { _, _ ->
                store.server = server.text.toString()
                store.name = name.text.toString()
                store.token = token.text.toString()
                store.newestFirst = newest.isChecked
                // Compared before the store is written, because the write would erase the
                // difference.
                val bilingualChanged = store.bilingual != bilingual.isChecked
                store.bilingual = bilingual.isChecked
                var on = store.sourcesOn
                var off = store.sourcesOff
                for ((source, check) in sources) {
                    // Opt-in sources are recorded in sourcesOn when ticked, and all other sources
                    // in sourcesOff when unticked. For example, unticking World Desk adds "world"
                    // to sourcesOff.
                    if (source.optIn) on = if (check.isChecked) on + source.key else on - source.key
                    else off = if (check.isChecked) off - source.key else off + source.key
                }
                // Set comparison means the hooks fire only on a real change, not on every Save.
                val sourcesChanged = on != store.sourcesOn || off != store.sourcesOff
                store.sourcesOn = on
                store.sourcesOff = off
                // The hooks run after the store is written, so whatever they trigger sees the new
                // values; while they are null, nothing is called.
                if (bilingualChanged) PlayerStatus.onBilingualChanged?.invoke()
                if (sourcesChanged) PlayerStatus.onSourcesChanged?.invoke()
            }
            .show()
    }

    // At most once an hour, ask the server for a newer release and offer it in the banner.
    private fun checkForUpdate() {
        val now = System.currentTimeMillis()
        if (!BuildConfig.SELF_UPDATE || now - lastUpdateCheck < 3_600_000L) return
        // The time is stamped before the request, so a failed or slow check also waits out the
        // hour.
        lastUpdateCheck = now
        thread {
            // Any network or parse failure ends the check silently, with no banner.
            val release = runCatching { api.latestRelease() }.getOrNull() ?: return@thread
            // The banner appears only when the server's version code is strictly higher than the
            // installed one.
            if (release.code <= BuildConfig.VERSION_CODE) return@thread
            ui.post {
                v<TextView>(R.id.updateText).text =
                    "Version ${release.name} is available (%.1f MB). Tap to install.".format(release.size / 1_048_576.0)
                v<View>(R.id.update).apply {
                    visibility = View.VISIBLE
                    setOnClickListener { installUpdate() }
                }
            }
        }
    }

    // Streams the new APK into a PackageInstaller session; UpdateReceiver gets the result.
    private fun installUpdate() {
        // Hiding the banner first prevents a second tap from starting another install.
        v<View>(R.id.update).visibility = View.GONE
        thread {
            try {
                val installer = packageManager.packageInstaller
                val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                installer.openSession(id).use { session ->
                    session.openWrite("update.apk", 0, -1).use { out ->
                        api.downloadUpdate(out)
                        // fsync makes sure the downloaded bytes are on disk before the session is
                        // committed.
                        session.fsync(out)
                    }
                    // Using the session id as the request code keeps each session's PendingIntent
                    // separate; FLAG_MUTABLE lets the installer add its status extras.
                    val done = PendingIntent.getBroadcast(this, id, Intent(this, UpdateReceiver::class.java),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    // commit returns at once, and the outcome is delivered later to
                    // UpdateReceiver.
                    session.commit(done.intentSender)
                }
            } catch (e: Exception) {
                // Any exception from the session or the download ends as a toast that shows its
                // message.
                ui.post { Toast.makeText(this, "Update failed: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }
}
