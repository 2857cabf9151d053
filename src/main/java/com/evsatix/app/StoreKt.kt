@file:JvmName("StoreKt")

package com.evsatix.app

val APP_VERSION = "1.18"

const val DEFAULT_SERVER = "https://primary.example"
const val BACKUP_SERVER = "https://fallback.example"

// An install still set to this address is moved to DEFAULT_SERVER.
const val OLD_DEFAULT_SERVER = "https://fallback.example"

// The server that last answered a request, if any.
@Volatile
var liveServer: String? = null
