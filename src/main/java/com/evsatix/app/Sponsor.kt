/*
 * Immutable value type whose sponsor field defaults to label when the caller omits it.
 */
package com.evsatix.app

data class Sponsor(
    val version: String,
    val feed: String?,
    val label: String,
    val audioUrl: String,
    val url: String?,
    val sponsor: String = label
)
