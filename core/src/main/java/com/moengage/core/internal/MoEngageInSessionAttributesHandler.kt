/*
 * Assembles the in-session attributes for one SDK instance: visit type from the stored
 * first-app-open flag, current day and time from shared helpers, and the current session's source.
 * getInSessionAttributes calls getVisitType and reads the session through this instance's
 * analytics handler.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.model.InSessionAttributes
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.VisitType
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.utils.getDayOfTheWeek
import com.moengage.core.internal.utils.getTimeOfTheDay

internal class MoEngageInSessionAttributesHandler(val sdkInstance: SdkInstance) {

    fun getInSessionAttributes(context: Context): InSessionAttributes {
        val visitType = getVisitType(context)
        val dayOfTheWeek = getDayOfTheWeek()
        val timeOfTheDay = getTimeOfTheDay()
        // Null when there is no current session or the session carries no source.
        val source =
            CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance).getSession()?.source?.source
        return InSessionAttributes(
            visitType = visitType,
            dayOfTheWeek = dayOfTheWeek,
            timeOfTheDay = timeOfTheDay,
            source = source,
        )
    }

    fun getVisitType(context: Context): VisitType {
        val isFirstAppOpen = StorageProvider.getCommonStorageHelper().getIsFirstAppOpen(context)
        // A stored true flag gives NEW, false gives RETURNING.
        return if (isFirstAppOpen) VisitType.NEW else VisitType.RETURNING
    }
}
