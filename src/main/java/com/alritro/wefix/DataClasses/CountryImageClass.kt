/*
 * Country record with banner and url strings alongside a JSONArray.
 */
package com.alritro.wefix.DataClasses

import org.json.JSONArray

data class CountryImageClass(val id : String, val title : String, val banner : String,val url : String, val jsonArray : JSONArray)
