/*
 * Holds one file-private Long, lastUpdateCheck, which starts at zero.
 */
package com.evsatix.app

private var lastUpdateCheck = 0L
