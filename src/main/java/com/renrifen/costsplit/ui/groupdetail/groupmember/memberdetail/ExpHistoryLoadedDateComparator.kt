package com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail

import com.renrifen.costsplit.ui.groupdetail.groupexpense.TransactionDetail

/**
 * Date order for the member's transactions once the expenses they take part in are loaded.
 *
 * Sorts by ascending date with null dates first; non-TransactionDetail elements throw
 * ClassCastException.
 */
class ExpHistoryLoadedDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val tranDetail1 = o1 as TransactionDetail
        val tranDetail2 = o2 as TransactionDetail
        return compareValues(tranDetail1.date, tranDetail2.date)
    }
}
