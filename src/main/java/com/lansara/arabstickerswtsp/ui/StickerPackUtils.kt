/*
 * Holds the WhatsApp-facing steps for a pack across both WhatsApp packages.
 * addStickerPackToWhatsApp builds the add-pack intent around StickerContentProvider.AUTHORITY and
 * the pack identifier. It launches that intent through the activity-result launcher whose result
 * MainActivity handles. isWhitelisted asks each WhatsApp's check provider about the same authority
 * and identifier. InitEditorPackState is the result of preparing an editor pack: Ready, or not
 * authorised with a message resource.
 */
package com.lansara.arabstickerswtsp.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import com.lansara.arabstickerswtsp.R
import com.lansara.arabstickerswtsp.models.StickerPack
import com.lansara.arabstickerswtsp.provider.StickerContentProvider

sealed class InitEditorPackState {
    object Ready : InitEditorPackState()
    class NotAuthorizedForEditing(val messageResource: Int) : InitEditorPackState()
}

/** The WhatsApp side of a pack: the add-pack intent, its white-list and the name alert. */
object StickerPackUtils {
    /**
     * Order matters: the first installed package receives the add-pack intent.
     */
    private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, and that becomes false.
     */
    private fun isInstalled(context: Context, packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Sends ENABLE_STICKER_PACK for the pack through the launcher, to the WhatsApp that is installed. */
    fun addStickerPackToWhatsApp(activity: Activity, pack: StickerPack, launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
            .putExtra("sticker_pack_id", pack.identifier)
            .putExtra("sticker_pack_authority", StickerContentProvider.AUTHORITY)
            .putExtra("sticker_pack_name", pack.name)
        // If neither package is found, the intent stays implicit. If nothing can handle it, launch
        // throws and the toast below is shown.
        WHATSAPP_PACKAGES.firstOrNull { isInstalled(activity, it) }?.let { intent.setPackage(it) }
        try {
            launcher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.whatsapp_not_installed, Toast.LENGTH_LONG).show()
        }
    }

    /** Whether a WhatsApp's white-list provider says it has the pack. */
    fun isWhitelisted(context: Context, identifier: String) = WHATSAPP_PACKAGES.any { packageName ->
        val uri = Uri.Builder().scheme("content").authority("$packageName.provider.sticker_whitelist_check")
            .appendPath("is_whitelisted")
            .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
            .appendQueryParameter("identifier", identifier).build()
        // A missing provider makes query return null, which counts as false. One package answering
        // yes is enough.
        context.contentResolver.query(uri, null, null, null, null)?.use {
            // Only a first row whose result column equals 1 counts as white-listed.
            it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("result")) == 1
        } ?: false
    }

    /** Tells the user under which name the pack will show in WhatsApp. */
    fun showAlertWhenNameChanged(pack: StickerPack, activity: Activity) {
        // A null listener means the confirm button only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.pack_name_alert, pack.name))
            .setPositiveButton(R.string.confirm, null)
            .show()
    }
}
