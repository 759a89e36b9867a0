package com.renrifen.costsplit.ui.groupdetail.groupmember.memberdetail

import com.renrifen.costsplit.ui.groupdetail.groupexpense.TransactionDetail

/**
 * Date order for the member's transactions when the group has no expenses.
 *
 * Sorts by ascending date with nulls first; each element must be a TransactionDetail or the cast
 * throws.
 */
class ExpHistoryNoExpensesDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val tranDetail1 = o1 as TransactionDetail
        val tranDetail2 = o2 as TransactionDetail
        return compareValues(tranDetail1.date, tranDetail2.date)
    }
}
