/*
 * Holds one file-private Long, lastUpdateCheck, which starts at zero.
 */
package com.evsatix.app

import android.app.Activity
import android.os.Bundle

private var lastUpdateCheck = 0L

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
