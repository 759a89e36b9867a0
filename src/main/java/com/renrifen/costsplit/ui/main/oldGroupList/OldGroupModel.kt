/*
 * Plain holder for an old group's row data; every field is optional.
 */
package com.renrifen.costsplit.ui.main.oldGroupList

import java.util.Date

data class OldGroupModel(
    var id: String? = null,
    var name: String? = null,
    var date: Date? = null,
    var icon: String? = null,
    var ischeck: Boolean?=null
)
