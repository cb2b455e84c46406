/*
 * Date record pairing an id and title with a JSONArray.
 */
package com.alritro.wefix.DataClasses

import org.json.JSONArray

data class DateClass(val id : String, val title : String, val array: JSONArray)
