/*
 * On each creation of the launcher activity, the same sample data goes through MoEAnalyticsHelper:
 * one event with a text and a numeric property, then a unique id, a first name and a custom user
 * attribute.
 */
package com.moengage.example

import android.app.Activity
import android.os.Bundle
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper

/** The launcher activity: tracks a product view and describes the user. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MoEAnalyticsHelper.trackEvent(
            this,
            "Product Viewed",
            Properties().addAttribute("product", "Trail shoes").addAttribute("price", 89.5)
        )
        MoEAnalyticsHelper.setUniqueId(this, "user-42")
        MoEAnalyticsHelper.setFirstName(this, "Ada")
        MoEAnalyticsHelper.setUserAttribute(this, "plan", "gold")
    }
}
