/*
 * Minimal id-and-title pair; two instances are equal when both strings match.
 */
package com.alritro.wefix.DataClasses

data class PickerClass(
    val id: String,
    val title: String
)
