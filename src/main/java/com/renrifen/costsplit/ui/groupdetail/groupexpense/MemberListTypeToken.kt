/*
 * Gives Gson the full generic type List<Member> for deserializing member lists.
 */
package com.renrifen.costsplit.ui.groupdetail.groupexpense

import com.google.gson.reflect.TypeToken
import com.renrifen.costsplit.ui.groupdetail.groupmember.Member

class MemberListTypeToken : TypeToken<List<Member>>()
