/*
 * Keeps one UserSession per SDK instance in memory, loads it from the repository on first use and
 * writes it back after every change. App open, activity start and app close decide, under one
 * lock, whether to keep the session, move its last interaction time forward, swap its traffic
 * source or start a new session. A session expires when its last interaction time is older than
 * the remote inactivity duration. When a new session replaces an expired one, the old session's
 * data is batched first and synced once the new session is stored. Logout and SDK disable delete
 * the session; SDK enable opens one only while the app is in the foreground.
 */
package com.moengage.core.internal.analytics

import android.app.Activity
import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.collection.VarLazy
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.TrafficSource
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.getTimeInISO
import java.util.UUID

/**
 * Keeps the user session of an SDK instance: a session starts on app open, or on an activity
 * start, when there is none or the last interaction is older than the remote inactivity duration,
 * and a new traffic source on an activity start begins a new session.
 */
internal class AnalyticsHandler(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_AnalyticsHandler"

    private val evaluator = CoreEvaluator()

    /**
     * Guards userSession and the repository writes. Every public method that changes the session
     * takes this lock.
     */
    private val lock = Any()

    /**
     * Read from storage on first use.
     */
    private var userSession: UserSession? by VarLazy {
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .getUserSessionEntity()?.toUserSession()
    }

    fun getSession(): UserSession? = userSession

    fun onAppOpen() {
        try {
            synchronized(lock) {
                sdkInstance.logger.log { "$tag onAppOpen() : " }
                // Opening the app while a session is active keeps that session. Otherwise a new
                // session starts, and it counts as expired only if an old session existed.
                if (isSessionActive(currentMillis())) return
                startNewSession(null, hasExpired = userSession != null)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAppOpen() : " }
        }
    }

    fun onActivityStart(activity: Activity) {
        try {
            synchronized(lock) {
                val currentTime = currentMillis()
                val source = getTrafficSource(
                    activity.intent,
                    sdkInstance.remoteConfig.analyticsConfig.sourceIdentifiers
                )
                sdkInstance.logger.log { "$tag onActivityStart() : Source: $source" }
                val session = userSession
                // With no session, or an expired one, a new session starts with this activity's
                // source. hasExpired is true only when an old session exists whose data must be
                // batched.
                if (session == null || !isSessionActive(currentTime)) {
                    startNewSession(source, hasExpired = session != null)
                    return
                }
                // A changed source is either taken into the current session, when the evaluator
                // allows it at this time, or starts a new session without batching, because
                // hasExpired stays false there.
                if (evaluator.hasSourceChanged(session.source, source)) {
                    // A source arriving just after the session started belongs to that session.
                    if (!evaluator.canUpdateSourceInCurrentSession(session, currentTime)) {
                        startNewSession(source)
                        return
                    }
                    session.source = source
                }
                // Every activity start that keeps the session stores the current time, which
                // pushes the expiry point forward.
                updateLastInteractionTime(session, currentTime)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onActivityStart() : " }
        }
    }

    fun onAppClose() {
        try {
            synchronized(lock) {
                sdkInstance.logger.log { "$tag onAppClose() : " }
                // Storing the close time makes the inactivity duration count from the moment the
                // app closed.
                userSession?.let { updateLastInteractionTime(it, currentMillis()) }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAppClose() : " }
        }
    }

    /**
     * Always starts a fresh session with no source and no batching, even if a session is still
     * active.
     */
    fun createNewSession(): UserSession = synchronized(lock) { startNewSession(null) }

    fun deleteUserSession() {
        synchronized(lock) {
            sdkInstance.logger.log { "$tag deleteUserSession() : " }
            userSession = null
            // Clears both the in-memory copy and the stored copy of the session.
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).deleteUserSession()
        }
    }

    fun onSdkDisabled() {
        deleteUserSession()
    }

    fun onSdkEnabled() {
        if (MoEAppStateHelper.isAppForeground()) createNewSession()
    }

    private fun isSessionActive(currentTime: Long): Boolean {
        // Having no session counts as not active.
        val session = userSession ?: return false
        return !evaluator.hasSessionExpired(
            session.lastInteractionTime,
            sdkInstance.remoteConfig.analyticsConfig.sessionInActiveDuration,
            currentTime
        )
    }

    /**
     * When the previous session [hasExpired], the data tracked in it is batched with it before it
     * is replaced, and synced once the new one is stored.
     */
    private fun startNewSession(source: TrafficSource?, hasExpired: Boolean = false): UserSession {
        // This must run before userSession is replaced below.
        if (hasExpired) ReportsManager.batchData(context, sdkInstance)
        val currentTime = currentMillis()
        // Example: a session started at time T gets a random UUID, T in ISO form as its start time
        // and T as its last interaction time, so it stays active until T plus the inactivity
        // duration unless there is more interaction.
        val session = UserSession(UUID.randomUUID().toString(), getTimeInISO(currentTime), source, currentTime)
        sdkInstance.logger.log { "$tag startNewSession() : $session" }
        userSession = session
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).storeUserSession(session.toEntity())
        Notifier.onSessionChanged(sdkInstance, session)
        // The sync is asynchronous and starts only after the new session is stored and observers
        // have been told.
        if (hasExpired) {
            ReportsManager.batchAndSyncDataAsync(context, sdkInstance, ReportSyncTriggerPoint.USER_SESSION_EXPIRED)
        }
        return session
    }

    private fun updateLastInteractionTime(session: UserSession, time: Long) {
        session.lastInteractionTime = time
        // The whole session is written on every update, so the last interaction time survives a
        // process restart.
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).storeUserSession(session.toEntity())
    }
}
