package com.google.urlassistant.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val SIMPLE_DATE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** The moment [epochMillis] as local date and time, e.g. "2024-05-01 14:03:27". */
fun epochMillisToSimpleDateTimeString(epochMillis: Long): String =
  SIMPLE_DATE_TIME_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
