package com.evsatix.app

data class Story(
    val id: Long, val feed: String, val title: String,
    val pubTs: Long, val source: String, val audioUrl: String,
    val link: String? = null,    // original article
    val audioJaUrl: String? = null   // Japanese audio, if any
)
