package com.zenlalin.knowncalls

import android.content.Context

class PackageWorker {
    /**
     * The store that installed the app: "ruStore", "app gallery", or otherwise the installer's
     * package name (empty when there is none).
     */
    @Suppress("DEPRECATION")
    fun getInstallerName(context: Context): String =
        when (val installer = context.packageManager.getInstallerPackageName(context.packageName)) {
            "ru.vk.store" -> "ruStore"
            "com.huawei.appmarket" -> "app gallery"
            else -> installer ?: ""
        }
}
