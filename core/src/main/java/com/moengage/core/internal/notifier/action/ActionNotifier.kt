/*
 * Keeps a synchronized set of ActionObserver instances and fans tracked events and user attributes
 * out to them. onEventTracked and onUserAttributeTracked each build a Data map keyed by the extra
 * constants and log it. They then wrap it in ActionData flagged for async handling and hand it to
 * notifyObservers, which calls onAction on each registered observer in turn. Failures in these
 * steps are caught and logged rather than thrown to the caller.
 */
package com.moengage.core.internal.notifier.action

import com.moengage.core.LogLevel
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.data.events.transformEventAttributesForEvaluationPackage
import com.moengage.core.internal.data.getDataType
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import org.json.JSONObject
import java.util.Collections

/**
 * Notifies [ActionObserver] observers on [Action]s.
 */
internal class ActionNotifier(
    private val sdkInstance: SdkInstance
) {

    private val tag = "Core_ActionNotifier"

    /**
     * Single add and remove calls lock the set through Collections.synchronizedSet. An observer
     * equal to one already present is not added again, so it is notified once per action.
     */
    private val observers: MutableSet<ActionObserver> =
        Collections.synchronizedSet(mutableSetOf())

    fun addObserver(observer: ActionObserver) {
        try {
            observers.add(observer)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t
            ) {
                "$tag addObserver() : "
            }
        }
    }

    /**
     * Removes an observer.
     *
     * @param [observer] [ActionObserver]
     */
    fun removeObserver(observer: ActionObserver) {
        try {
            observers.remove(observer)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t
            ) {
                "$tag removeObserver() : "
            }
        }
    }

    /**
     * Notifies an action on observers associated with an [Event].
     *
     * @param [event] [Event]
     */
    fun onEventTracked(event: Event) {
        try {
            val data = buildDataMap {
                put(EVENT_EXTRA_EVENT_NAME, event.name)
                put(EVENT_EXTRA_EVENT_ATTRIBUTES, event.attributes)
                // Observers get both the raw attributes and the form produced by
                // transformEventAttributesForEvaluationPackage.
                put(EVENT_EXTRA_EVENT_ATTRIBUTES_TRANSFORMED, transformEventAttributesForEvaluationPackage(event.attributes))
                put(EVENT_EXTRA_EVENT_IS_INTERACTIVE, event.isInteractiveEvent)
                // A throw anywhere in this map build skips the notification entirely: the catch
                // logs it and no observer hears of this event.
                put(EVENT_EXTRA_DATAPOINT, JSONObject(event.dataPoint))
            }
            sdkInstance.logger.log { "$tag onEventTracked() : Data: $data" }
            // Passing true marks the data for asynchronous handling as BaseData defines it.
            notifyObservers(ActionData(Action.EVENT_TRACKED, true, data))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag onEventTracked() : "
            }
        }
    }

    /**
     * Notifies an action on observers associated with an [Attribute].
     *
     * @param [attribute] [Attribute]
     */
    fun onUserAttributeTracked(attribute: Attribute) {
        try {
            val data = buildDataMap {
                put(EVENT_EXTRA_USER_ATTRIBUTE_NAME, attribute.name)
                put(EVENT_EXTRA_USER_ATTRIBUTE_VALUE, attribute.value)
                // getDataType derives the type from the value, and it is stored in string form
                // beside the raw value.
                put(EVENT_EXTRA_USER_ATTRIBUTE_DATATYPE, getDataType(attribute.value).toString())
            }
            sdkInstance.logger.log {
                "$tag onUserAttributeTracked() : Data: $data"
            }
            notifyObservers(ActionData(Action.USER_ATTRIBUTE_TRACKED, true, data))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag onUserAttributeTracked() : "
            }
        }
    }

    /**
     * Notifies the observers for the [ActionData].
     */
    private fun notifyObservers(data: ActionData) {
        try {
            sdkInstance.logger.log(
                message = { "$tag notifyObservers() : Notifying observers - $data" }
            )
            // Holding the set's lock stops concurrent add or remove from breaking the iteration.
            // A copy is iterated, so an observer that adds or removes observers from onAction
            // does not break the loop.
            synchronized(observers) {
                // The lock is held across every onAction call, so other threads adding or removing
                // observers wait until all observers have run, and a slow observer delays them.
                observers.toList().forEach {
                    try {
                        // Each call has its own try, so a failing observer is logged and the
                        // remaining observers are still notified.
                        it.onAction(data)
                    } catch (t: Throwable) {
                        sdkInstance.logger.log(
                            LogLevel.ERROR,
                            t) {
                            "$tag notifyObservers() : "
                            }
                    }
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t
            ) {
                "$tag notifyObservers() : "
            }
        }
    }
}
