package com.seldano.videocall.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date

/**
 * Reads and writes the ISO 8601 dates of the responses, e.g. "2024-03-01T10:15:30Z".
 */
val customDateAdapter: JsonAdapter<Date> = Rfc3339DateJsonAdapter()
