/*
 * Five read-only strings: the same fields as MyOrderClass, minus time.
 */
package com.alritro.wefix.DataClasses

data class ProviderOrderClass(
    val id: String,
    val title: String,
    val date: String,
    val stage: String,
    val color: String
)
