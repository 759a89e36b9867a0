package com.renrifen.costsplit.ui.groupdetail.groupexpense.addexpense

import com.google.gson.reflect.TypeToken
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member

/**
 * Custom TypeToken for parsing list of Members.
 */
class MemberListTypeToken : TypeToken<List<Member>>()
