package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import java.io.File

/**
 * Files the SDK keeps for an instance, under its own folder in the app's files directory.
 */
internal class FileManager(context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "Core_FileManager"

    private val rootDirectory = File(context.filesDir, "moengage_${sdkInstance.instanceMeta.instanceId}")

    /**
     * Deletes every file of the instance.
     */
    fun clearFiles() {
        try {
            sdkInstance.logger.log { "$tag clearFiles() : " }
            rootDirectory.deleteRecursively()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag clearFiles() : " }
        }
    }
}
