/*
 * Immutable category record made of id, title, manager and url strings.
 */
package com.alritro.wefix.DataClasses

data class CategoryClass(val id: String, val title: String, val manager: String, val url : String)
