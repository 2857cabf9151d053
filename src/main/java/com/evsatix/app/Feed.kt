/*
 * Chooses the clips played between stories. sponsorAfter draws a random clip for the story's feed,
 * or else a generic one, and avoids the previous pick. nextCommercial cycles through sponsors in
 * order of first appearance.
 */
package com.evsatix.app

/** Latest server list + opt-in state. Stateful: remembers the last sponsor clip play. */
data class Feed(
  val stories: List<Story>,
  val sponsors: List<Sponsor>,
  val sources: List<NewsSource>,
  val commercials: List<Sponsor> = emptyList(),
  val commercialEvery: Int = 5,
) {
  /**
   * Declared outside the constructor, so equals ignores it and copy() starts it at null.
   */
  private var lastShort: String? = null

  /** Sponsor clip after a story in `story.feed`; avoids repeating the last one.
   *  Falls back to generic (null-feed) clips when the series has none of its own. */
  fun sponsorAfter(story: Story, position: Int): Sponsor? {
    val forFeed = sponsors.filter { it.feed == story.feed }
    val pool = forFeed.ifEmpty { sponsors.filter { it.feed == null } }
    if (pool.isEmpty()) return null
    // With pool [a, b] and lastShort a, only b can be drawn. A single clip may repeat.
    val candidates = if (pool.size > 1) pool.filter { it.version != lastShort } else pool
    return candidates.random().also { lastShort = it.version }
  }

  /** Next brand commercial. Rotates across sponsors after [lastSponsor] (round-robin);
   *  within a sponsor avoids repeating [lastVersion]. */
  fun nextCommercial(lastSponsor: String?, lastVersion: String?): Sponsor? {
    if (commercials.isEmpty()) return null
    val rotation = commercials.map { it.sponsor }.distinct()
    // An unknown or null lastSponsor gives indexOf -1, so idx is 0. With [A, B] and last B,
    // (1+1)%2 = 0 picks A.
    val idx = (rotation.indexOf(lastSponsor) + 1) % rotation.size
    val sponsor = rotation[idx]
    val versions = commercials.filter { it.sponsor == sponsor }
    val candidates = if (versions.size > 1) versions.filter { it.version != lastVersion } else versions
    return candidates.random()
  }
}
