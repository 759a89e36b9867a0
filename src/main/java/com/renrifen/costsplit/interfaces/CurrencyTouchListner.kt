/*
 * Callback that hands the tapped Currency item to the listener's implementer.
 */
package com.renrifen.costsplit.interfaces

import com.renrifen.costsplit.ui.selectcurrency.Currency

interface CurrencyTouchListner {
    fun onItemClick(currency: Currency)
}
