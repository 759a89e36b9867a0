/*
 * Gson type token that keeps List<Member> available at runtime.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import com.google.gson.reflect.TypeToken

class MemberListTypeToken : TypeToken<List<Member>>()
