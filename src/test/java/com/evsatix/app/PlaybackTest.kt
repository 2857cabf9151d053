package com.evsatix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackTest : Host() {
  @Test fun playsUnheardNews() {
    val b = browser()
    b.playUnheard()
    assertEquals(listOf("story:103", "sponsor:g1:0", "story:102", "sponsor:w1:1", "story:101"), b.ids())
    assertEquals("3 unheard stories", PlayerStatus.text)
  }
}
