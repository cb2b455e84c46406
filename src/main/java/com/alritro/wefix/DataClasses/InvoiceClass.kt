/*
 * Invoice line record whose quantity, price and amount are all kept as strings.
 */
package com.alritro.wefix.DataClasses

data class InvoiceClass(
    val id : String, val description : String, val quantity : String, val price : String, val amount: String)
