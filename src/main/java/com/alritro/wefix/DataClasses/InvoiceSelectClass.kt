/*
 * Selectable invoice item with a numeric Double price; count is its only mutable field.
 */
package com.alritro.wefix.DataClasses

/**
 * count is part of the generated equals and hashCode, so changing it while the item sits in a
 * hash-based collection breaks lookups.
 */
data class InvoiceSelectClass(
    val id : String, val name : String, val code: String, val description: String, val type : String, val price : Double, var count: Int)
