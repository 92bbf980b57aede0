/*
 * Holds a tracked event's name and attributes, a data-point string built from them, its creation
 * time, and whether the evaluator deems it interactive.
 */
package com.moengage.core.internal.model

import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.data.events.getDataPointJson
import com.moengage.core.internal.serializers.JSONObjectSerializer
import com.moengage.core.internal.utils.currentMillis
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONObject

@Serializable
internal class Event(
    val name: String,
    @Serializable(with = JSONObjectSerializer::class) val attributes: JSONObject
) {

    @Transient
    val dataPoint = getDataPointJson(name, attributes).toString()

    val time: Long = currentMillis()

    /**
     * Must stay below dataPoint: initializers run in declaration order, so placed earlier it would
     * read null.
     */
    val isInteractiveEvent = CoreEvaluator().isInteractiveEvent(dataPoint)

    override fun toString() =
        "Event{name='$name', attributes=$attributes, isInteractiveEvent=$isInteractiveEvent}"
}
