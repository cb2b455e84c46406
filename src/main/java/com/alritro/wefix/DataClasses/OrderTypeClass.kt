/*
 * Four read-only strings, with count kept as text rather than a number.
 */
package com.alritro.wefix.DataClasses

data class OrderTypeClass(
    val id: String,
    val title: String,
    val count: String,
    val color: String
)
