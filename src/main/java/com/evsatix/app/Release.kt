/*
 * Immutable value holding a code, a name and a size, compared field by field.
 */
package com.evsatix.app

data class Release(val code: Long, val name: String, val size: Long)
