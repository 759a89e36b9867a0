/*
 * Holds an id and an integer weight, both nullable and defaulting to null.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

data class Weight(
    var id: String? = null,
    var weight: Int? = null
)
