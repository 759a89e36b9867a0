/*
 * Holds one group expense transaction as a mutable record. Every field is nullable and defaults to
 * null, so an instance can be created empty and filled in field by field, alongside the backing
 * Parse object and the per-member weights as raw JSON.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import com.renrifen.costsplit.ui.groupdetail.groupmember.Member
import com.parse.ParseObject
import java.util.Date
import org.json.JSONArray

/**
 * Generated equals and hashCode compare all 23 constructor properties. The generated copy is
 * shallow, so member_list, transactionObj and weight stay shared with the original.
 */
data class TransactionDetail(
    var table_id: String? = null,
    var added_by: String? = null,
    var amount: Double? = null,
    var created_on: String? = null,
    var date: Date? = null,
    var description: String? = null,
    var get_by_id: String? = null,
    var group_id: String? = null,
    var icon: String? = null,
    var id: String? = null,
    var member_list: List<Member>? = null,
    var pay_by_id: String? = null,
    var pay_by_name: String? = null,
    var payment_type: String? = null,
    var updated_on: String? = null,
    var total_weight: String? = null,
    var transactionAction: String? = null,
    var online_status: String? = null,
    var is_delete: String? = null,
    var unique_payment_id: String? = null,
    var transactionObj: ParseObject? = null,
    var weight: JSONArray? = null,
    var getByName: String? = null
) {

}
