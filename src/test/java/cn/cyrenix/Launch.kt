package cn.cyrenix

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The host's start, not a test: Robolectric starts the launcher activity as Android would,
// and this prints what its first screen shows. Run it with: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("CustomDialogFragment")?.view
        if (dialog != null) {
            println(dialog.findViewById<TextView>(R.id.txt_agreement).text)
            println("[" + dialog.findViewById<Button>(R.id.btn_argNo).text + "] [" + dialog.findViewById<Button>(R.id.btn_argYes).text + "]")
        }
        val asked = shadowOf(activity).lastRequestedPermission?.requestedPermissions
        println("permissions asked: " + (asked?.joinToString() ?: "none"))
        println("page: " + shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
    }
}
