/*
 * Handles permission requests from pages in the WebView. If the app lacks RECORD_AUDIO, it denies
 * the request and opens PerMissionActivity4 to ask the user. Otherwise it shows a dialog listing
 * the requested resources, and grants or denies all of them according to the user's answer.
 */
package cn.cyrenix

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.core.content.ContextCompat

class MyWebChromeClient(var context: Context) :WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest?) {
        if (!hasMicrophonePermission(context)){
            val permissionActivity = Intent(context, PerMissionActivity4::class.java)
            context.startActivity(permissionActivity)
            // The request is denied right away, even if the user then grants the microphone, so
            // the page has to ask again.
            request?.deny()
        }else if (request != null){
            val resources = request.resources
            // The dialog is non-cancelable, so the request is answered through one of its two
            // buttons.
            AlertDialog.Builder(context)
                .setMessage("${request.origin} 请求使用以下权限：\n${resources.joinToString("\n")}")
                .setPositiveButton("允许") { _, _ -> request.grant(resources) }
                .setNegativeButton("拒绝") { _, _ -> request.deny() }
                .setCancelable(false)
                .show()
        }

    }
    private fun hasMicrophonePermission(context: Context): Boolean {
        val audioPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        return audioPermission == PackageManager.PERMISSION_GRANTED
    }
}
