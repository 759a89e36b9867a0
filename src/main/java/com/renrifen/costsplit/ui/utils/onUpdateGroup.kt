/*
 * Callback contract that hands an implementer a Bundle of updated data.
 */
package com.renrifen.costsplit.ui.utils

import android.os.Bundle

interface onUpdateGroup {
    fun getUpdatedData(data: Bundle)
}
