/*
 * Pairs a date kept as text with a JSONArray that is not yet parsed.
 */
package com.alritro.wefix.DataClasses

import org.json.JSONArray

data class CalendarDateClass(val date: String, val array: JSONArray)
