/*
 * Three strings, a raw JSONArray and two flags, all fixed at creation.
 */
package com.alritro.wefix.DataClasses

import org.json.JSONArray

data class CalendarClass(
    val type: String,
    val title: String,
    val date: String,
    val array: JSONArray,
    val selectable: Boolean,
    val isSelected: Boolean
)
