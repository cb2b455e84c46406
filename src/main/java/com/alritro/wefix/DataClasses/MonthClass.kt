/*
 * Month record pairing a title with a Date; copy() shares that same mutable Date.
 */
package com.alritro.wefix.DataClasses

import java.util.Date

data class MonthClass(val title : String, val date : Date)
