package com.moengage.core.internal.model

import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.executor.TaskHandlerImpl
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.logger.LogcatLogAdapter
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.remoteconfig.RemoteConfig
import java.util.UUID

/**
 * Holds references to all aspects of SDK Initialisation Process and configuration which are
 * required for internal working of the SDK.
 *
 * @property [logger] holds instance specific logger
 */
class SdkInstance(
    val instanceMeta: InstanceMeta,
    val initConfig: InitConfig,
    config: RemoteConfig
) {

    /**
     * Identifies this instance in the names of its threads; it holds no "-".
     */
    internal val instanceKey: String = UUID.randomUUID().toString().replace("-", "")

    /**
     * Provides SDK specific logging interface
     */
    @JvmField
    val logger = Logger.with("MoEngage", instanceMeta.instanceId, setOf(LogcatLogAdapter { initConfig.log }))

    /**
     * Provides SDK specific task executing interface
     */
    val taskHandler: TaskHandler = TaskHandlerImpl(logger = logger, instanceKey = instanceKey)

    /**
     * Provides instance of remote configuration
     */
    var remoteConfig: RemoteConfig = config
        /**
         * Outside callers cannot reassign the config. Writes go only through updateRemoteConfig.
         */
        private set

    /**
     * Replaces the whole config reference. The logger and task handler built at construction are
     * not rebuilt.
     */
    internal fun updateRemoteConfig(config: RemoteConfig) {
        remoteConfig = config
    }
}
