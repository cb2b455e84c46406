/*
 * An immutable value of three strings, id, title and url, equal when all three match.
 */
package com.alritro.wefix.DataClasses

data class AreaClass(val id: String, val title: String, val url: String)
