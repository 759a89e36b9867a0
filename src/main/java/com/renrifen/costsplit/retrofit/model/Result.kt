/*
 * Holds one record of a list response, where every field is a nullable string or WeightDetail list
 * that defaults to null.
 */
package com.renrifen.costsplit.retrofit.model

/**
 * Amount and date stay text, so callers must parse them.
 */
data class Result(
    var added_by : String ?= null,
    var amount: String ?= null,
    var date: String?= null ,
    var icon: String ?= null,
    var description: String ?= null,
    var group_id: String ?= null,
    var old_id: String ?= null,
    var pay_by_id: String ?= null,
    var payment_type: String ?= null,
    var receiver_id: String ?= null,
    var sender_id: String ?= null,
    var weight_details: List<WeightDetail> ?= null,
)
