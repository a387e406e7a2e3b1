/*
 * Requests RECORD_AUDIO as soon as it is created, shows a toast if the answer is a denial, and
 * finishes either way. Control then returns to the screen beneath it.
 */
package cn.cyrenix

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

class PerMissionActivity4 : AppCompatActivity() {
    /**
     * Matches the code that MainActivity checks for audio results.
     */
    private val PERMISSION_REQUEST_CODE = 200
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_per_mission4)
        ActivityCompat.requestPermissions(this, arrayOf(
            Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE){
            // An empty result array, which the system delivers when the prompt is interrupted,
            // counts as a denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this,"没有录音权限",Toast.LENGTH_SHORT).show()
            }
            // Finishing for every outcome keeps this screen from staying open after the prompt.
            finish()
        }
    }
}
