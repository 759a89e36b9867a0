/*
 * Wraps a list of Currency objects in a single value.
 */
package com.renrifen.costsplit.ui.selectcurrency

data class CurrencyLists(
    val currencyList: ArrayList<Currency>
)
