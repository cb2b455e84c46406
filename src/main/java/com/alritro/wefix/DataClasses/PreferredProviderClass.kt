/*
 * Six read-only string fields; experience and rate are stored as text, not numbers.
 */
package com.alritro.wefix.DataClasses

data class PreferredProviderClass(
    val id: String,
    val provider: String,
    val company: String,
    val experience: String,
    val rate: String,
    val url: String
)
