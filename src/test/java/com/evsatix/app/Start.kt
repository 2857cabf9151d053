package com.evsatix.app

import android.view.View
import android.widget.TextView
import org.junit.Test

/**
 * The start command (README): the stand-in news server on a copy of stubs/data, the app's server
 * setting pointed at it, MainActivity opened under Robolectric (the app's host); it presses play
 * and prints what the screen shows. Not part of the test run.
 */
class Start : Host() {
  @Test fun start() {
    open()
    val views = listOf("title" to R.id.title, "subtitle" to R.id.subtitle, "status" to R.id.status,
      "elapsed" to R.id.elapsed, "remaining" to R.id.remaining, "play" to R.id.play, "sponsorName" to R.id.sponsorName,
      "report" to R.id.report, "updateText" to R.id.updateText)
    fun print(what: String) {
      println("== $what (server ${store.server})")
      for ((name, id) in views) {
        val v = screen.findViewById<TextView>(id)!!
        val parentHidden = (v.parent as View).visibility != View.VISIBLE
        println("  $name: ${v.text}${if (v.visibility != View.VISIBLE || parentHidden) "  [hidden]" else ""}")
      }
    }
    until(100) { shown(R.id.update) }
    print("screen opened")
    click(R.id.play)
    until { text(R.id.title).isNotEmpty() }
    print("after pressing play")
    settle(25, 100)
    print("2.5 s later")
  }
}
