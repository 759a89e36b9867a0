/*
 * Maps the Parse "groups" class onto typed properties, each reading or writing one field of the
 * underlying ParseObject. The string setters pass their value through !!, so assigning null
 * throws. isShare and isSharing both use the is_sharing key, one as a String and one as a Boolean.
 * Their JvmName annotations keep their Java accessor names apart.
 */
package com.renrifen.costsplit.ui.main.groupList

import com.parse.ParseClassName
import com.parse.ParseObject

import java.util.Date

/**
 * Ties this subclass to the "groups" class, which the GroupListModel casts in the live query
 * runnable depend on.
 */
@ParseClassName("groups")
class GroupListModel : ParseObject() {

    var name: String?
        get() = this.getString("name")
        set(value) {
            this.put("name", value!!)
        }
    val createdat: Date?
        get() = this.createdAt

    /**
     * Reads updatedAt through getString, unlike createdat, which uses ParseObject's own createdAt
     * date.
     */
    var updateat: String?
        get() = this.getString("updatedAt")
        set(value) {
            this.put("updatedAt", value!!)
        }

    var groupID: String?
        get() = this.getString("group_id")
        set(value) {
            this.put("group_id", value!!)
        }

    var userID: String?
        get() = this.getString("user_id")
        set(value) {
            this.put("user_id", value!!)
        }

    val id: String?
        get() = this.objectId

    var currencyID: String?
        get() = this.getString("currency")
        set(value) {
            this.put("currency", value!!)
        }


    /**
     * getInt gives 0 when share_code is missing or not a number.
     */
    var shareCode: Int
        get() = this.getInt("share_code")!!
        set(value) {
            this.put("share_code", value)
        }

    @get:JvmName("getIsShare")
    @set:JvmName("setIsShare")
    var isShare: String?
        get() = this.getString("is_sharing")
        set(value) {
            this.put("is_sharing", value!!)
        }

    @get:JvmName("isShare")
    @set:JvmName("setisShare")
    var isSharing: Boolean
        get() = this.getBoolean("is_sharing")!!
        set(value) {
            this.put("is_sharing", value)
        }

    var groupIcon: String?
        get() = this.getString("icon")
        set(value) {
            this.put("icon", value!!)
        }

}
