/*
 * Pairs a calendar EventDay with a mutable list of BusyTimeClass entries.
 */
package com.alritro.wefix.DataClasses

import com.applandeo.materialcalendarview.EventDay

data class BusyDateClass(val date: EventDay, val array: ArrayList<BusyTimeClass>)
