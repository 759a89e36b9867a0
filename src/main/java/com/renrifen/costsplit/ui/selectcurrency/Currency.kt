/*
 * Holds one currency's id, code, name and display symbol, each of them nullable.
 */
package com.renrifen.costsplit.ui.selectcurrency

data class Currency(
    var currency_id: String? = null,
    var code: String? = null,
    var name: String? = null,
    var symbol: String? = null
)
