/*
 * Shared internal constants: two string ids and a 120,000 ms interval.
 */
package com.evsatix.app

internal const val ROOT_ID = "root"
internal const val UNHEARD_ID = "unheard"

/** How often the service looks for new stories. */
internal const val NEW_STORY_CHECK_MS = 2 * 60_000L
