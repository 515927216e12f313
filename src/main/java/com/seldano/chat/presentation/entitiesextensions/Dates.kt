package com.seldano.chat.presentation.entitiesextensions

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads date with the given pattern; null when it does not match.
 */
fun parseDate(date: String, pattern: String): Date? {
    return try {
        SimpleDateFormat(pattern, Locale.getDefault()).parse(date)
    } catch (e: ParseException) {
        null
    }
}

/**
 * Writes date, read with inputPattern, in outputPattern and the device's time zone. A date that
 * does not match inputPattern is returned as it came.
 */
fun formatDate(date: String, inputPattern: String, outputPattern: String): String {
    return parseDate(date, inputPattern)?.let {
        SimpleDateFormat(outputPattern, Locale.getDefault()).format(it)
    } ?: date
}
