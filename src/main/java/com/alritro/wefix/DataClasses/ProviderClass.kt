/*
 * isSelected can change after construction, and because it is a constructor property, changing it
 * also changes equals and hashCode.
 */
package com.alritro.wefix.DataClasses

data class ProviderClass(
    val id: String,
    val title: String,
    var isSelected: Boolean
)
