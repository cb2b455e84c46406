/*
 * Country record made of an id and a title plus a JSONArray, which takes part in data-class
 * equality.
 */
package com.alritro.wefix.DataClasses

import org.json.JSONArray

data class CountryClass(val id : String, val title : String, val jsonArray: JSONArray)
