/*
 * Holds one payment between two members: their names and ids, the amount, and isSettle and isCheck
 * flags, both false by default.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.showpayment

data class Payment(var whoPaid: String? = null,
                   var whoReceived: String? = null,
                   var amount: Double? =null,
                   var pay_by_id: String? = null,
                   var receiver_id: String? = null,
                   var isSettle: Boolean = false,
                   var isCheck: Boolean = false)
