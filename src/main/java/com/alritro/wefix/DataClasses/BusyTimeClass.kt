/*
 * id and title are fixed; isSelected can change after creation and counts toward equality.
 */
package com.alritro.wefix.DataClasses

data class BusyTimeClass(val id: String, val title: String, var isSelected: Boolean)
