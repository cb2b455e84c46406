/*
 * Immutable record of five strings; equality and hashing compare all five fields.
 */
package com.alritro.wefix.DataClasses

data class NotificationClass(
    val title: String,
    val text: String,
    val date: String,
    val orderID: String,
    val orderTitle: String
)
