/*
 * A process-wide singleton holding status text, callback hooks and two concurrent maps. Only set
 * can change text, and set always fires onChange afterwards.
 */
package com.evsatix.app

import java.util.concurrent.ConcurrentHashMap

/**
 * Status for whoever is looking: the playback service writes, the UI (if open) reads.
 */
object PlayerStatus {
  var text = "Ready"; private set
  var onChange: (() -> Unit)? = null    // fired whenever the text changes
  val sponsors = ConcurrentHashMap<String, Sponsor>()
  val links = ConcurrentHashMap<String, String>()
  var onBilingualChanged: (() -> Unit)? = null
  var onSourcesChanged: (() -> Unit)? = null

  fun set(t: String) { text = t; onChange?.invoke() }
}
