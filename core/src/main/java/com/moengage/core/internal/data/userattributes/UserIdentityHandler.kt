/*
 * Keeps the stored map of user identifiers for one SDK instance in step with explicit identify
 * calls, tracked user attributes, alias changes and remote config updates. identifyUser and
 * onUserAttributeTracked both feed updateIdentity, which drops blank entries and then stores a
 * first identity, skips input it already has, or merges the input and keeps the prior map as the
 * previous identity. When updateIdentity or onAliasTracked changes the identity, pending data is
 * batched before the new map is stored, and a batch with an async server sync is started
 * afterwards. isUserAttributeAnIdentity checks an attribute against the remote config identity
 * list, using the same name mapping as onUserAttributeTracked. All persistent state lives in the
 * repository, which each method fetches on every call.
 */
package com.moengage.core.internal.data.userattributes

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.data.BACKEND_NAME_MAPPER
import com.moengage.core.internal.data.getDataType
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.DataTypes
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.LogData
import com.moengage.core.internal.notifier.Notifier
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Manages User identifiers.
 *
 */
internal class UserIdentityHandler(private val sdkInstance: SdkInstance) {
    private val tag = "Core_UserIdentityHandler"

    /**
     * entry point to update user identifiers.
     */
    fun identifyUser(context: Context, identity: Map<String, String>) {
        sdkInstance.logger.log(
            LogLevel.DEBUG,
            logData = {
                listOf(
                    LogData(
                        key = "identifiers",
                        value = Json.encodeToString(
                            MapSerializer(String.serializer(), String.serializer()),
                            identity,
                        ),
                    ),
                )
            },
        ) {
            "$tag identifyUser() : Identifying user with identifiers: "
        }
        // There is no attribute to track for a direct identify call, so a no-op callback is
        // passed.
        updateIdentity(context, identity, {})
    }

    /**
     * callback when a user attribute that is an identifier is tracked
     */
    fun onUserAttributeTracked(context: Context, attribute: Attribute, trackAttribute: () -> Unit = {}) {
        sdkInstance.logger.log {
            "$tag onUserAttributeTracked() : $attribute"
        }
        // Maps the attribute name to its backend name when one is defined and otherwise keeps the
        // name as given, so identity keys line up with the names in the remote config identity
        // list.
        val attributeName = BACKEND_NAME_MAPPER[attribute.name] ?: attribute.name
        // trackAttribute is forwarded so updateIdentity can run it at a fixed point in its flow,
        // including the paths where nothing is stored.
        updateIdentity(context, mapOf(attributeName to "${attribute.value}"), trackAttribute)
    }

    /**
     * Filters incoming identities and merges them into the stored identifiers
     */
    internal fun updateIdentity(
        context: Context,
        incomingIdentity: Map<String, String>,
        trackAttribute: () -> Unit = {},
    ) {
        try {
            sdkInstance.logger.log {
                "$tag updateIdentifier() : incoming identifiers: $incomingIdentity"
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)

            val storedIdentity = repository.getUserIdentity()

            sdkInstance.logger.log(
                LogLevel.DEBUG,
                logData = {
                    listOf(
                        LogData(
                            key = "storedIdentifiers",
                            value = Json.encodeToString(
                                MapSerializer(String.serializer(), String.serializer()).nullable,
                                storedIdentity,
                            ),
                        ),
                    )
                },
            ) {
                "$tag updateIdentifier() : stored identifiers:$storedIdentity"
            }

            // Entries with a blank key or a blank value are dropped, so {"uid":"  ", "email":"x"}
            // filters down to {"email":"x"}.
            val filteredIdentity = incomingIdentity.filter {
                it.key.isNotBlank()
            }.filter {
                it.value.isNotBlank()
            }

            // Returning here also keeps the later all() check from passing vacuously on an empty
            // map.
            if (filteredIdentity.isEmpty()) {
                sdkInstance.logger.log {
                    "$tag updateIdentifier() : No identifiers to update."
                }
                trackAttribute()
                return
            }

            if (storedIdentity == null) {
                sdkInstance.logger.log {
                    "$tag updateIdentifier() : No identifiers set earlier."
                }
                // Batching runs before storeUserIdentity, so it still sees the state without
                // identifiers.
                ReportsManager.batchData(context, sdkInstance)
                repository.storeUserIdentity(filteredIdentity)
                // The unique-id attribute is saved separately as well, and only when the input
                // carries that key.
                filteredIdentity[CoreConstants.UNIQUE_USER_IDENTIFIER]?.let {
                    repository.storeUserAttributeUniqueId(it)
                }
                trackAttribute()
                Notifier.onUserIdentitySet(sdkInstance, filteredIdentity)
                ReportsManager.createBatchAndAsyncServerSync(
                    context,
                    sdkInstance,
                    ReportSyncTriggerPoint.USER_IDENTIFIER_SET_OR_UPDATE,
                    true,
                )
                return
            }

            // If every incoming entry already matches the stored one, nothing is written. For
            // example, stored {uid:a, email:x} with incoming {uid:a} returns here without batching
            // or sync.
            if (filteredIdentity.all {
                    storedIdentity[it.key] == it.value
                }
            ) {
                trackAttribute()
                sdkInstance.logger.log {
                    "$tag updateIdentity() : All the set identities are already present, nothing to process"
                }
                return
            }

            if (storedIdentity != filteredIdentity) {
                sdkInstance.logger.log {
                    "$tag updateIdentity() : Identity will batch existing data and update identity."
                }

                ReportsManager.batchData(context, sdkInstance)

                // The map from before the merge is saved as the previous identity and is also
                // passed to onUserIdentityUpdated below.
                repository.storePreviousUserIdentity(storedIdentity)

                // On a key clash, the value from the right-hand map wins. For example, stored
                // {uid:a, email:x} plus incoming {uid:b} gives {uid:b, email:x}.
                val updatedIdentity = storedIdentity + filteredIdentity

                sdkInstance.logger.log(
                    LogLevel.DEBUG,
                    logData = {
                        listOf(
                            LogData(
                                key = "updatedIdentifiers",
                                value = Json.encodeToString(
                                    MapSerializer(String.serializer(), String.serializer()),
                                    updatedIdentity,
                                ),
                            ),
                        )
                    },
                ) {
                    "$tag updateIdentifier() : update identifiers:$updatedIdentity"
                }
                sdkInstance.logger.log {
                    "$tag updateIdentifier() : Merged identifiers: $updatedIdentity"
                }

                repository.storeUserIdentity(updatedIdentity)

                filteredIdentity[CoreConstants.UNIQUE_USER_IDENTIFIER]?.let {
                    repository.storeUserAttributeUniqueId(it)
                }
                // Runs only after the merged identity and the unique id have been stored.
                trackAttribute()
                // Listeners receive both the merged map and the stored map from before the merge.
                Notifier.onUserIdentityUpdated(sdkInstance, updatedIdentity, storedIdentity)
                ReportsManager.createBatchAndAsyncServerSync(
                    context,
                    sdkInstance,
                    ReportSyncTriggerPoint.USER_IDENTIFIER_SET_OR_UPDATE,
                    true,
                )
            }
        } catch (t: Throwable) {
            // Any Throwable is caught and logged, so the caller never sees it. If the failure
            // happens before trackAttribute runs, the callback is skipped.
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag updateIdentifier() : "
            }
        }
    }

    /**
     * Replaces the unique-id identifier with the alias and records the prior identity with the
     * current UID in that slot.
     */
    fun onAliasTracked(context: Context, currentUid: String, alias: String) {
        try {
            sdkInstance.logger.log {
                "$tag onAliasTracked() : Current UID: $currentUid, Alias: $alias"
            }
            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)

            // Pending data is batched before either identity map is rewritten.
            ReportsManager.batchData(context, sdkInstance)

            // A missing stored identity is treated as empty, so the maps built below then hold
            // only the unique-id entry.
            val storedIdentity = repository.getUserIdentity().orEmpty()
            val updatedIdentity = storedIdentity + mapOf(CoreConstants.UNIQUE_USER_IDENTIFIER to alias)

            sdkInstance.logger.log {
                "$tag onAliasTracked() : Updated Identifiers: $updatedIdentity"
            }

            repository.storeUserIdentity(updatedIdentity)

            // For example, stored {email:x}, currentUid u1 and alias u2 store {email:x, uid:u2} as
            // current and {email:x, uid:u1} as previous. Any stored uid is overridden by
            // currentUid.
            val oldIdentity = storedIdentity + mapOf(CoreConstants.UNIQUE_USER_IDENTIFIER to currentUid)

            sdkInstance.logger.log {
                "$tag onAliasTracked() : Previous Identifiers: $oldIdentity"
            }

            repository.storePreviousUserIdentity(oldIdentity)
            // The alias also becomes the stored unique-id attribute, so it matches the identity
            // map.
            repository.storeUserAttributeUniqueId(alias)

            ReportsManager.createBatchAndAsyncServerSync(
                context,
                sdkInstance,
                ReportSyncTriggerPoint.USER_IDENTIFIER_SET_OR_UPDATE,
                true,
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag onAliasTracked() : "
            }
        }
    }

    /**
     * Copies the stored unique-id attribute into the identity map once remote config lists it as
     * an identifier. For example, a stored id u1 with identifiers {email:x} becomes {email:x,
     * uid:u1}.
     */
    fun onRemoteConfigUpdate(context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag onRemoteConfigUpdate() : "
            }

            // An empty identity list means no attribute is an identifier, so there is nothing to
            // copy.
            if (sdkInstance.remoteConfig.dataTrackingConfig.identities.isEmpty()) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : No identifiers to update."
                }
                return
            }

            if (sdkInstance.remoteConfig.dataTrackingConfig.identities.contains(CoreConstants.UNIQUE_USER_IDENTIFIER).not()) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : uid is not an identifier, nothing to copy."
                }
                return
            }

            val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val uniqueId = repository.getUserAttributeUniqueId()
            // Both a null and an empty unique id end the copy.
            if (uniqueId.isNullOrEmpty()) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : USER_ATTRIBUTE_UNIQUE_ID is null or blank, nothing to copy"
                }
                return
            }

            val storedIdentifiers = repository.getUserIdentity().orEmpty()
            // An identifier that is already present is left untouched, even if its value differs
            // from the stored unique id.
            if (storedIdentifiers.containsKey(CoreConstants.UNIQUE_USER_IDENTIFIER)) {
                sdkInstance.logger.log {
                    "$tag onRemoteConfigUpdate() : uid already present in stored identifiers, nothing to copy."
                }
                return
            }

            val updatedIdentifiers = storedIdentifiers + mapOf(CoreConstants.UNIQUE_USER_IDENTIFIER to uniqueId)
            // Only the stored map is written here. No batching or sync is started.
            repository.storeUserIdentity(updatedIdentifiers)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag onRemoteConfigUpdate() : "
            }
        }
    }

    /**
     * Helper function to decide if the user attribute is an identifier.
     * @return true if attribute is identity else false.
     */
    fun isUserAttributeAnIdentity(attribute: Attribute): Boolean {
        // identifiers are always saved as string.
        if (getDataType(attribute.value) != DataTypes.STRING) {
            // Any value whose data type is not STRING is rejected before the remote config list is
            // consulted.
            return false
        }
        val attributeName = BACKEND_NAME_MAPPER[attribute.name] ?: attribute.name
        // The match is on the mapped name, so an attribute counts as an identity when either its
        // own name or its backend name appears in the list.
        return sdkInstance.remoteConfig.dataTrackingConfig.identities.contains(attributeName)
    }
}
