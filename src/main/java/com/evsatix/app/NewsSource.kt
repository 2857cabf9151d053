package com.evsatix.app

/** A news source with its opt-in state. */
data class NewsSource(
  val key: String, val name: String,
  val group: String = name,     // display category; defaults to name
  val subgroup: String = "",
  val optIn: Boolean = false,
)
