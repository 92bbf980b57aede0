/*
 * Lists the app-wide foreground and background states, plus the per-activity lifecycle and
 * new-intent states, that notifiers send to observers.
 */
package com.moengage.core.internal.notifier.appstate

/**
 * Represents states of the entire app or any activity from the apps perspective
 */
internal enum class AppState {
    APP_FOREGROUND,
    APP_BACKGROUND,
    ACTIVITY_CREATED,
    ACTIVITY_STARTED,
    ACTIVITY_RESUMED,
    ACTIVITY_PAUSED,
    ACTIVITY_STOPPED,
    ACTIVITY_DESTROYED,
    ACTIVITY_ON_NEW_INTENT
}
