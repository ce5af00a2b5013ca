/*
 * Puts the shipped database file where Android keeps app databases. copyAssetFile builds its
 * target path from getAppPackagePath.
 */
package com.welnovo.android.database

import android.content.Context
import java.io.File

/**
 * Copies the database shipped in assets to the app's databases folder, where DatabaseAdapter
 * opens it.
 */
object CMAssetBundle {

    fun getAppPackagePath(context: Context): String {
        return context.applicationInfo.dataDir + "/databases"
    }

    /**
     * Copies assets/<name>; an existing file is kept unless overwrite is true.
     */
    fun copyAssetFile(name: String, overwrite: Boolean, context: Context) {
        val target = File(getAppPackagePath(context), name)
        // Without overwrite, a file already there is left untouched, whatever it now holds.
        if (target.exists() && !overwrite) return
        // Creates the databases folder on the first copy.
        target.parentFile?.mkdirs()
        context.assets.open(name).use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
    }
}
