package com.evsatix.app

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The screen, run as a user runs it, with the service and the stand-in server behind it. */
class ScreenTest : Host() {
  /**
   * The service's single session player, which the tests read directly.
   */
  private val player get() = service.sessions.single().player

  /**
   * Returns only URLs opened with ACTION_VIEW, which is what the sponsor and article buttons use.
   */
  private fun opened() = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

  @Test fun nowPlayingTransportSponsorAndArticle() {
    longStories(10)
    open()
    click(R.id.play)
    until { text(R.id.status) == "3 unheard stories" && text(R.id.title) == "New battery lasts a week" }
    assertEquals("Tech Wire", text(R.id.subtitle))
    until(100) { text(R.id.elapsed) == "0:02" }
    // With 10 s of audio at 0:02 elapsed, the remaining time depends on how the measured duration
    // rounds.
    assertTrue(text(R.id.remaining) in setOf("-0:07", "-0:08"))
    assertEquals("Pause", text(R.id.play))
    // The first story has no article link, so the button is hidden.
    assertFalse(shown(R.id.report))
    assertEquals("Globex", text(R.id.sponsorName))
    click(R.id.next)
    until { text(R.id.title) == "A word from our sponsor" && shown(R.id.sponsor) }
    click(R.id.next)
    until { text(R.id.title) == "Rail strike called off" }
    click(R.id.sponsor)
    assertEquals("https://acme.example", opened())
    click(R.id.next)
    click(R.id.next)
    until { text(R.id.title) == "Harbour reopens after the storm" && shown(R.id.report) }
    click(R.id.report)
    assertEquals("https://news.example/harbour", opened())
    click(R.id.previous)
    until { text(R.id.title) == "Rail strike called off" }
    click(R.id.play)
    until { text(R.id.play) == "Play" }
    click(R.id.refresh)
    // Refresh rebuilds the queue from what is still unheard; 103 and 102 are already heard, so
    // only the harbour story is left.
    until { text(R.id.status) == "1 unheard story" && text(R.id.title) == "Harbour reopens after the storm" && text(R.id.play) == "Pause" }
  }

  @Test fun unreachableServerIsShown() {
    store.server = server.base + "/down"
    open()
    click(R.id.play)
    until { text(R.id.status).startsWith("Cannot reach server") }
  }

  private fun settings(change: (List<EditText>, Map<String, CheckBox>) -> Unit, button: Int = AlertDialog.BUTTON_POSITIVE) {
    click(R.id.settings)
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    // Collects the dialog's views depth-first, so the fields come in order: server, name, token.
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    val views = all(dialog.window!!.decorView)
    change(views.filterIsInstance<EditText>(), views.filterIsInstance<CheckBox>().associateBy { it.text.toString() })
    dialog.getButton(button).performClick()
  }

  @Test fun settingsAndSourcesReachTheQueue() {
    open()
    click(R.id.play)
    until { player.isPlaying }
    settings({ fields, checks ->
      fields[0].setText(server.base + "/")
      fields[1].setText("")
      assertEquals(setOf("Newest first", "Bilingual (English + Japanese)", "World Desk", "Tech Wire", "City Hall"), checks.keys)
      assertTrue(checks.getValue("World Desk").isChecked && !checks.getValue("City Hall").isChecked)
      checks.getValue("World Desk").isChecked = false
    })
    until { player.ids() == listOf("story:103", "sponsor:g1:0") }
    assertEquals(server.base, store.server)
    assertEquals("", store.name)
    assertEquals(setOf("world"), store.sourcesOff)
    settings({ _, checks ->
      checks.getValue("World Desk").isChecked = true
      checks.getValue("Bilingual (English + Japanese)").isChecked = true
    })
    until { player.ids().size == 6 }
    assertEquals("story:101", player.ids()[player.ids().indexOf("storyja:101") - 1])
    // The neutral button clears the heard history right away.
    settings({ _, _ -> }, AlertDialog.BUTTON_NEUTRAL)
    assertFalse(store.isHeard(103))
  }

  @Test fun updateBannerAndInstall() {
    open()
    until { shown(R.id.update) }
    assertEquals("Version 1.19 is available (3.0 MB). Tap to install.", text(R.id.updateText))
    click(R.id.update)
    // The install attempt ends in a failure toast after the APK was requested and one session
    // created.
    until { ShadowToast.getTextOfLatestToast() == "Update failed: error -999" }
    assertTrue(server.requests.any { it.startsWith("GET /api/release/apk") })
    assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
  }

  @Test fun noBannerForTheAppsOwnVersion() {
    // The server now offers the app's own version code, which must not raise the banner.
    File(data, "release.json").writeText(JSONObject().put("code", BuildConfig.VERSION_CODE).put("name", "1.18").put("size", 1).toString())
    open()
    until { server.requests.any { it.startsWith("GET /api/release ") } }
    // Extra looper rounds let any late banner post arrive before the check.
    settle()
    assertFalse(shown(R.id.update))
  }
}
