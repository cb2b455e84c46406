/*
 * City record that pairs its id, title and url with a JSONArray.
 */
package com.alritro.wefix.DataClasses

import org.json.JSONArray

data class CityImageClass(val id : String, val title : String, val url : String, val jsonArray: JSONArray)
