/*
 * Orders TransactionDetail items by ascending date, with null dates first; any other element type
 * makes the cast throw ClassCastException.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail

import com.renrifen.costsplit.ui.groupdetail.groupexpense.TransactionDetail

class TransferHistoryDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val tranDetail1 = o1 as TransactionDetail
        val tranDetail2 = o2 as TransactionDetail
        return compareValues(tranDetail1.date, tranDetail2.date)
    }
}
