/*
 * Pairs a title string with an integer icon value; both are read-only once constructed.
 */
package com.alritro.wefix.DataClasses

data class SettingsClass (
    val title: String,
    val icon: Int
)
