/*
 * Shows the bundled asset page privacy1.html in a WebView. It is opened from the user-agreement
 * link in CustomDialogFragment, and its back button simply finishes the activity.
 */
package cn.cyrenix

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class MainActivity2  : AppCompatActivity() {
    private lateinit var btn :Button
    private lateinit var web : WebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)
        btn = findViewById(R.id.btn_back)
        btn.setOnClickListener{
            finish()
        }
        web = findViewById(R.id.web2)
        web.loadUrl("file:///android_asset/privacy1.html")
    }
}
