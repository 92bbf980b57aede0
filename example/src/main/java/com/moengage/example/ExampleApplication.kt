package com.moengage.example

import android.app.Application
import com.moengage.core.DataCenter
import com.moengage.core.MoEngage
import com.moengage.core.config.DomainConfig
import com.moengage.core.config.NetworkAuthorizationConfig
import com.moengage.core.config.NetworkDataSecurityConfig
import com.moengage.core.config.NetworkRequestConfig

/** The example app: initialises the SDK from its resources (res/values/moengage.xml). */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        MoEngage.initialiseDefaultInstance(fromResources())
    }

    /** The instance the resources of file-based initialisation describe. */
    private fun fromResources(): MoEngage {
        val dataCenter = resources.getInteger(R.integer.com_moengage_core_data_center)
        val domain = DomainConfig(getString(R.string.com_moengage_core_custom_base_domain))
        return MoEngage.Builder(this, getString(R.string.com_moengage_core_workspace_id), DataCenter.valueOf("DATA_CENTER_$dataCenter"))
            .configureNetworkRequest(
                NetworkRequestConfig(
                    NetworkDataSecurityConfig.defaultConfig(),
                    NetworkAuthorizationConfig.defaultConfig(),
                    domainConfig = domain
                )
            ).build()
    }
}
