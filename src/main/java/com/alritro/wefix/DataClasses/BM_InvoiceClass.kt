/*
 * Eight read-only string fields, with dates and amounts also kept as received text.
 */
package com.alritro.wefix.DataClasses

data class BM_InvoiceClass(
    val id: String,
    val category: String,
    val customer: String,
    val code: String,
    val date: String,
    val amount: String,
    val payment: String,
    val url: String
)
