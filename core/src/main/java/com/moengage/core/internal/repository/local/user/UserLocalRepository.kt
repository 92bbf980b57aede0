package com.moengage.core.internal.repository.local.user

import com.moengage.core.internal.model.database.entity.AttributeEntity
import com.moengage.core.model.IntegrationPartner

/**
 * Local storage for the state of the current user: ids, identities, registration and the cache
 * of tracked user attributes.
 */
internal interface UserLocalRepository {

    /**
     * Id of the current user, created on first use and replaced once the user's data is cleared.
     */
    fun getCurrentUserId(): String

    fun storeUserAttributeUniqueId(uniqueId: String)

    fun getUserAttributeUniqueId(): String?

    fun storeUserIdentity(identity: Map<String, String>)

    /**
     * Null when no identity was set.
     */
    fun getUserIdentity(): Map<String, String>?

    fun storePreviousUserIdentity(identity: Map<String, String>)

    fun getPreviousUserIdentity(): Map<String, String>?

    /**
     * Stores the anonymous id of the instance's integration partner.
     */
    fun storePartnerIntegrationUniqueId(uniqueId: String)

    fun storePartnerIntegrationUniqueId(partner: IntegrationPartner, uniqueId: String)

    fun getPartnerIntegrationUniqueId(partner: IntegrationPartner): String?

    fun storeUserRegistrationState(isRegistered: Boolean)

    fun isUserRegistered(): Boolean

    fun addOrUpdateAttribute(attribute: AttributeEntity)

    fun getAttributeByName(attributeName: String): AttributeEntity?
}
