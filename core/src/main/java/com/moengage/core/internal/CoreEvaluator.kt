package com.moengage.core.internal

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.DeviceAttribute
import com.moengage.core.internal.model.analytics.TrafficSource
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.model.database.entity.AttributeEntity
import com.moengage.core.internal.utils.ISO8601Utils
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * The CoreEvaluator performs various pre-condition checks for core module
 */
class CoreEvaluator {

    private val tag = "Core_MoECoreEvaluator"

    /**
     * @return true if the [trackedUniqueId] is valid
     */
    fun isValidUniqueId(uniqueIdRegexList: Set<String>, trackedUniqueId: String): Boolean {
        if (trackedUniqueId.isBlank()) {
            Logger.print(LogLevel.WARN) { "isValidUniqueId() : Unique id is blank." }
            return false
        }
        try {
            // The patterns act as a deny list, and Pattern.matches needs the whole id to match. A
            // match against any pattern rejects the id, and an empty set accepts every non-blank
            // id.
            for (regex in uniqueIdRegexList) {
                if (Pattern.matches(regex, trackedUniqueId)) {
                    return false
                }
            }
        } catch (e: Exception) {
            Logger.print(LogLevel.ERROR, e) { "$tag isValidUniqueId() : " }
        }
        return true
    }

    /**
     * only track page name that are not present in opted out list
     *
     * @return true if it needs to be tracked
     */
    fun shouldTrackScreenName(screenName: String, optedOutScreenNames: Set<String>): Boolean {
        // The screen name must match an entry exactly.
        return if (optedOutScreenNames.isEmpty()) true else !optedOutScreenNames.contains(screenName)
    }

    /**
     * @return true if the current active session has been expired
     *
     * CurrentTime - LastActiveTime should be greater than
     * configured session inactivity duration
     */
    internal fun hasSessionExpired(
        lastActiveTime: Long,
        sessionInActivityDuration: Long,
        currentTime: Long
    ): Boolean {
        // The gap must be strictly greater. With last active 1000 and a duration of 500, the
        // session is live at 1500 and expired at 1501. All three values must use one unit.
        return (lastActiveTime + sessionInActivityDuration) < currentTime
    }

    /**
     * @return true if there is any change in traffic sources
     */
    internal fun hasSourceChanged(savedSource: TrafficSource?, currentSource: TrafficSource?): Boolean {
        if (isEmptySource(savedSource) && isEmptySource(currentSource)) {
            return false
        }
        if (isEmptySource(savedSource) && !isEmptySource(currentSource)) {
            return true
        }
        // Going from a source to no source does not count as a change.
        if (!isEmptySource(savedSource) && isEmptySource(currentSource)) {
            return false
        }
        // Both sides are non-empty here, so TrafficSource equality decides.
        return savedSource != currentSource
    }

    /**
     * @return true if the @param [dataPointString] if interactive
     */
    internal fun isInteractiveEvent(dataPointString: String): Boolean {
        try {
            val dataPointJson = JSONObject(dataPointString)
            // A missing N_I_E flag, JSON that fails to parse, or a flag that is not an integer all
            // count as interactive. When the flag is present, only 0 is interactive.
            if (!dataPointJson.has("N_I_E")) {
                return true
            }
            val nonInteractiveFlag = dataPointJson.getInt("N_I_E")
            return nonInteractiveFlag == 0
        } catch (e: Exception) {
            Logger.print(LogLevel.ERROR, e) { "$tag isInteractiveEvent() : " }
        }
        return true
    }

    fun canShowCampaignNow(
        startTime: Long,
        endTime: Long,
        currentHour: Int,
        currentMinutes: Int
    ): Boolean {
        // Times are HHMM numbers, so 2230 means 22:30. A -1 on either end, both ends zero, or
        // equal ends give no window and the result is false.
        if (endTime == -1L || startTime == -1L) {
            return false
        }
        if (startTime == 0L && endTime == 0L) {
            return false
        }
        if (endTime == startTime) {
            return false
        }
        var dndStartTimeHours = 0
        var dndStartTimeMinutes = 0
        // A zero on only one end is kept as 00:00.
        if (startTime != 0L) {
            dndStartTimeHours = startTime.toInt() / 100
            dndStartTimeMinutes = startTime.toInt() % 100
        }
        var dndStopTimeHours = 0
        var dndStopTimeMinutes = 0
        if (endTime != 0L) {
            dndStopTimeHours = endTime.toInt() / 100
            dndStopTimeMinutes = endTime.toInt() % 100
        }
        // A start hour after the stop hour means the window wraps past midnight. For 2200 to 0600,
        // hours 23 through 5 pass outright, and only the edge hours compare minutes.
        if (dndStartTimeHours > dndStopTimeHours) {
            if (dndStartTimeHours < currentHour || dndStopTimeHours > currentHour) {
                return true
            }
            if (dndStartTimeHours == currentHour) {
                return currentMinutes >= dndStartTimeMinutes
            }
            if (dndStopTimeHours == currentHour) {
                return currentMinutes <= dndStopTimeMinutes
            }
        } else if (dndStartTimeHours < dndStopTimeHours) {
            // Hours strictly between the ends pass. For 0930 to 1745, hours 10 through 16 pass,
            // hour 9 needs minute 30 or later, and hour 17 needs minute 45 or earlier.
            if (dndStartTimeHours + 1 <= currentHour && currentHour < dndStopTimeHours) {
                return true
            }
            if (dndStartTimeHours == currentHour) {
                return currentMinutes >= dndStartTimeMinutes
            }
            if (dndStopTimeHours == currentHour) {
                return currentMinutes <= dndStopTimeMinutes
            }
        } else if (dndStartTimeHours == dndStopTimeHours) {
            // Both ends share one hour, so only that hour qualifies, with both minute bounds
            // inclusive. For 1015 to 1045, 10:15 through 10:45 pass.
            return currentHour == dndStartTimeHours
                    && currentMinutes in dndStartTimeMinutes..dndStopTimeMinutes
        }
        // Reached when the current hour falls outside the window's hours.
        return false
    }

    /**
     * eligible if currently available session has no source and
     * session duration is not more than 3 seconds
     */
    internal fun canUpdateSourceInCurrentSession(userSession: UserSession?, currentTime: Long): Boolean {
        if (userSession == null) {
            return false
        }
        if (!isEmptySource(userSession.source)) {
            return false
        }
        val sessionStartTime = ISO8601Utils.parse(userSession.startTime).time
        // Integer division drops the remainder, so 3999 ms gives 3 and still qualifies, while 4000
        // ms does not.
        val secondsSinceSessionStart = (currentTime - sessionStartTime) / 1000
        return secondsSinceSessionStart <= 3
    }

    /**
     * track an attribute only when its name/key is not present in black list attributes
     *
     * @param blackListedAttribute list of black listed attribute names
     *
     * @return true if the [attribute] can be tracked
     */
    internal fun canTrackAttribute(attribute: Attribute, blackListedAttribute: Set<String>): Boolean {
        return !blackListedAttribute.contains(attribute.name)
    }

    /**
     * SDK will track attribute when,
     *
     * - value has changed, the data type is changed for attribute, if name is changed.
     * - Current timestamp is greater than the send delay from previous attribute, if attribute(Name, value & Datatype)
     * hasn't changed yet.
     */
    internal fun shouldTrackAttribute(
        trackedAttribute: AttributeEntity?,
        savedAttribute: AttributeEntity?,
        sendDelay: Long
    ): Boolean {
        if (savedAttribute == null || trackedAttribute == null) {
            // the attribute has not been tracked yet
            return true
        }
        if (trackedAttribute.name != savedAttribute.name) {
            // name has changed track it
            return true
        }
        if (trackedAttribute.value != savedAttribute.value) {
            // value has changed track it
            return true
        }
        if (trackedAttribute.dataType != savedAttribute.dataType) {
            // data type has changed track it
            return true
        }

        // attribute name, value and type have not changed
        return (savedAttribute.lastTrackedTime + sendDelay) < trackedAttribute.lastTrackedTime
    }

    /**
     * @return true if the traffic source values are null or empty
     */
    internal fun isEmptySource(source: TrafficSource?): Boolean {
        if (source == null) {
            return true
        }
        // Extras count too, so a source holding only extras is not empty.
        return (source.source.isNullOrEmpty()
                && source.medium.isNullOrEmpty()
                && source.campaignName.isNullOrEmpty()
                && source.campaignId.isNullOrEmpty()
                && source.content.isNullOrEmpty()
                && source.term.isNullOrEmpty()
                && source.extras.isEmpty())
    }

    /**
     * send attribute if,
     * - no saved attribute present
     * - attribute key is changed
     * - attribute value is changed
     *
     * @param trackedAttribute New attribute tracked
     * @param savedAttribute Already saved attribute
     *
     * @return true if the tracked attribute should be sent
     */
    internal fun shouldSendAttribute(
        trackedAttribute: DeviceAttribute,
        savedAttribute: DeviceAttribute?
    ): Boolean {
        if (savedAttribute == null) {
            return true
        }
        // Unlike shouldTrackAttribute, there is no data type or time check, so an unchanged name
        // and value is never resent.
        return (trackedAttribute.attrName != savedAttribute.attrName
                || trackedAttribute.attrValue != savedAttribute.attrValue)
    }

    /**
     * requirements are not met if encryption is enabled and the security
     * or encrypted storage module is missing
     */
    fun hasStorageEncryptionRequirementsMet(
        isEncryptionEnabled: Boolean,
        hasEncryptedStorageModule: Boolean,
        hasSecurityModule: Boolean
    ): Boolean {
        // With encryption off, the module flags are ignored.
        return if (!isEncryptionEnabled)
            true
        else
            (hasSecurityModule && hasEncryptedStorageModule)
    }

    fun isConfigApiDisabled(
        isSdkEnabled: Boolean,
        isStorageAndAPICallEnabled: Boolean
    ) = !isSdkEnabled || !isStorageAndAPICallEnabled
}
