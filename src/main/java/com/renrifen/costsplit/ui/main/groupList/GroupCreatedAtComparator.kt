/*
 * Orders groups by creation date; any non-GroupListModel item makes the cast throw.
 */
package com.renrifen.costsplit.ui.main.groupList

import kotlin.comparisons.compareValues

class GroupCreatedAtComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as GroupListModel).createdat,(o2 as GroupListModel).createdat)
    }

}
