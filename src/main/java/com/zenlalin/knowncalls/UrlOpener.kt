package com.zenlalin.knowncalls

import android.content.Context
import android.content.Intent
import android.net.Uri

object UrlOpener {
    fun openUrl(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * storeName is the installer label that InfoFragment chose; any label other than RuStore's or
     * AppGallery's opens Google Play.
     */
    fun openAppInStore(context: Context, storeName: String) {
        val packageName = context.packageName
        val url = when (storeName) {
            context.getString(R.string.ru_store_info) -> "rustore://apps.rustore.ru/app/$packageName"
            context.getString(R.string.app_gallery_info) -> "appmarket://details?id=$packageName"
            else -> "market://details?id=$packageName"
        }
        openUrl(context, url)
    }
}
