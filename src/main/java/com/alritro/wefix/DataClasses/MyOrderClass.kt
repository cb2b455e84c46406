/*
 * Holds six read-only strings; the data class gives value equality and copy().
 */
package com.alritro.wefix.DataClasses

data class MyOrderClass(
    val id: String,
    val title: String,
    val date: String,
    val time: String,
    val stage: String,
    val color: String
)
