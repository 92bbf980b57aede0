/*
 * Converts traffic sources and user sessions between their model, JSON and database entity forms,
 * and reads a traffic source from an activity's intent. The session entity keeps its source as a
 * list of zero or one entity, and converting back takes the first entry.
 */
package com.moengage.core.internal.analytics

import android.content.Intent
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.analytics.TrafficSource
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.model.database.entity.analytics.TrafficSourceEntity
import com.moengage.core.internal.model.database.entity.analytics.UserSessionEntity
import org.json.JSONObject

private const val TAG = "Core_AnalyticsUtils"

private const val UTM_SOURCE = "utm_source"
private const val UTM_MEDIUM = "utm_medium"
private const val UTM_CAMPAIGN = "utm_campaign"
private const val UTM_ID = "utm_id"
private const val UTM_CONTENT = "utm_content"
private const val UTM_TERM = "utm_term"

/**
 * JSON form of [source] with the keys of [TrafficSourceEntity]; null for a null source or when
 * building fails.
 */
internal fun trafficSourceToJson(source: TrafficSource?): JSONObject? {
    source ?: return null
    return try {
        // In org.json, put with a null value removes the key, so fields the source lacks are
        // missing from the JSON rather than present as null.
        JSONObject()
            .put("source", source.source)
            .put("medium", source.medium)
            .put("campaign_name", source.campaignName)
            .put("campaign_id", source.campaignId)
            .put("source_url", source.sourceUrl)
            .put("content", source.content)
            .put("term", source.term)
            .put("extras", JSONObject(source.extras))
    } catch (t: Throwable) {
        Logger.print(LogLevel.ERROR, t) { "$TAG trafficSourceToJson() : " }
        null
    }
}

/**
 * Reads the UTM parameters, and the values of [sourceIdentifiers] as extras, from the query of
 * the intent's data URI and then from its extras. Null when the intent carries no source.
 */
internal fun getTrafficSource(intent: Intent?, sourceIdentifiers: Set<String>): TrafficSource? {
    intent ?: return null
    // Only hierarchical URIs are read, because Uri.getQueryParameter throws for opaque URIs such
    // as mailto: links.
    val uri = intent.data?.takeIf { it.isHierarchical }
    val bundle = intent.extras
    // The URI query wins over the bundle, and blank values count as missing. Example: a query
    // utm_source of "  " together with a bundle utm_source of "ads" gives "ads".
    val valueOf = { key: String ->
        uri?.getQueryParameter(key)?.takeIf { it.isNotBlank() }
            ?: bundle?.get(key)?.toString()?.takeIf { it.isNotBlank() }
    }
    val source = TrafficSource(
        source = valueOf(UTM_SOURCE),
        medium = valueOf(UTM_MEDIUM),
        campaignName = valueOf(UTM_CAMPAIGN),
        campaignId = valueOf(UTM_ID),
        sourceUrl = uri?.toString(),
        content = valueOf(UTM_CONTENT),
        term = valueOf(UTM_TERM),
        extras = sourceIdentifiers.mapNotNull { key -> valueOf(key)?.let { key to it } }.toMap()
    )
    return if (CoreEvaluator().isEmptySource(source)) null else source
}

internal fun UserSession.toEntity() = UserSessionEntity(
    sessionId = sessionId,
    startTime = startTime,
    source = listOfNotNull(source?.let {
        TrafficSourceEntity(
            it.source, it.medium, it.campaignName, it.campaignId, it.sourceUrl, it.content,
            it.term, it.extras
        )
    }),
    lastInteractionTime = lastInteractionTime
)

internal fun UserSessionEntity.toUserSession() = UserSession(
    sessionId = sessionId,
    startTime = startTime,
    source = source.firstOrNull()?.let {
        TrafficSource(
            it.source, it.medium, it.campaignName, it.campaignId, it.sourceUrl, it.content,
            it.term, it.extras
        )
    },
    lastInteractionTime = lastInteractionTime
)
