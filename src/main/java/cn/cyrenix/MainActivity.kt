/*
 * Hosts a WebView that loads a remote page once storage permissions are in place, and puts the
 * agreement dialog in front of first use. onCreate configures the WebView and shows
 * CustomDialogFragment unless SPUtil's "privacy" flag is true. onDialogDismissed then either
 * finishes the activity (result 1) or saves the flag (result 2). onResume checks permissions each
 * time the activity comes to the foreground and either loads the page or requests them; the
 * permission callback loads on grant.
 */
package cn.cyrenix

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity(),OnDialogDismissListener {

    /**
     * Assigned in onCreate; load and onBackPressed rely on it being set.
     */
    private lateinit var web:WebView
    private val PERMISSION_REQUEST_CODE = 100


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)

        // 启用WebView的JavaScript功能
        web.settings.javaScriptEnabled = true

        // 设置WebView的DOM存储功能
        web.settings.domStorageEnabled = true

        // 允许WebView访问文件系统
        web.settings.allowFileAccess = true
        web.settings.allowUniversalAccessFromFileURLs = true
        web.settings.databaseEnabled = true
        web.settings.setGeolocationEnabled(true)

        // 设置WebView允许在JavaScript中打开窗口
        web.settings.javaScriptCanOpenWindowsAutomatically = true

        // 配置WebView的媒体播放功能
        web.settings.mediaPlaybackRequiresUserGesture = false
        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Hands page permission requests to MyWebChromeClient, which uses this activity as the
        // context for showing dialogs and starting activities.
        web.setWebChromeClient(MyWebChromeClient(this))
        // The flag is written as true only when the dialog's accept button is pressed, so the
        // dialog reappears on each launch until then.
        val agreed = SPUtil.getBoolean("privacy",false)
        if (!agreed){
            CustomDialogFragment().show(supportFragmentManager,"CustomDialogFragment")
        }



    }

    override fun onResume() {
        super.onResume()
        // Also runs again after the permission prompt closes, so a grant can lead to load from
        // here as well as from the callback.
        if (hasStoragePermissions(this)){
            load()
        }else{
            // 请求读取和写入外部存储权限
            ActivityCompat.requestPermissions(this, arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Check if the permission was granted
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Index 0 is the read result and index 1 the write result, in the order requested in
            // onResume. On API 30 (R) and above, a denied write result does not block loading.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && (grantResults[1] == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                load()
            } else {

                Toast.makeText(this, "没有读写权限", Toast.LENGTH_SHORT).show()

            }
        }else if(requestCode==200){
            // Code 200 is the same code PerMissionActivity4 uses for its RECORD_AUDIO request.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this,"没有录音权限",Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun load(){
        // Loads only when no page is loaded yet, so repeated onResume calls neither reload the
        // page nor lose the user's navigation.
        if (web.url == null) web.loadUrl("https://portal.example")//嵌入式浏览器加载 网址

    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the WebView history first. Only when there is no history does the
        // activity handle back normally.
        if (web.canGoBack()){
            web.goBack()
        }else{
            super.onBackPressed()
        }
    }

    private fun hasStoragePermissions(context: Context): Boolean {
        val readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Read counts as granted on API 33 (TIRAMISU) and above, and write on API 30 (R) and
        // above. For example, on API 31 only the read permission must actually be granted.
        return (readPermission == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                && (writePermission == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    }


    /**
     * Result 1 (decline) closes the activity. Result 2 (accept) saves the flag so onCreate skips
     * the dialog next time. Other values do nothing.
     */
    override fun onDialogDismissed(result: Int) {
        when(result){
            1 -> {
                finish()
            }
            2 -> {
                SPUtil.putBase("privacy",true)
            }
        }
    }
}
