/*
 * Holds one group member's details as a mutable data class in which every property has a default,
 * so a Member can be built empty and filled in afterwards.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import com.parse.ParseObject

/**
 * Generated equals and hashCode cover all constructor properties, including isChecked (true by
 * default) and memberObject, so changing a flag alters equality and hash for any set or map
 * holding this Member.
 */
data class Member(
    var table_id: String? = null,
    var db_group_id: String? = null,
    var added_by: String? = null,
    var created_on: String? = null,
    var email: String? = null,
    var icon: String? = null,
    var id: String? = null,
    var is_register: String? = null,
    var mobile: String? = null,
    var name: String? = null,
    var updated_on: String? = null,
    var weight: Int? = null,
    var weight_id: String? = null,
    var isAdd: Boolean = false,
    var isChecked: Boolean = true,
    var totalWeight: String? = null,
    var member_amount: Double? = null,
    var is_delete: String? = null,
    var is_editable: Boolean = false,
    var message: String? = null,
    // transient: Gson leaves the ParseObject out of the JSON that carries Members to settle-up
    @Transient var memberObject: ParseObject? = null,
    var payment_id: String? = null
)
