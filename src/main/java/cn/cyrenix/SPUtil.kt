/*
 * Wraps the app's private SharedPreferences file, which is named after the package, and reaches it
 * through the context stored in MyApp. putBase picks the typed setter from the runtime type of
 * value and writes synchronously with commit. The getters return defaultValue for a missing key.
 */
package cn.cyrenix

import android.content.Context
import android.content.SharedPreferences

object SPUtil {
    private fun getSp(): SharedPreferences? {
        return if (MyApp.CONTEXT == null) {
            null
        } else {
            MyApp.CONTEXT.getSharedPreferences(MyApp.CONTEXT.packageName, Context.MODE_PRIVATE)
        }
    }

    /**
     * Returns commit's result, or null when no preferences object is available. Any type other
     * than Int, Boolean, Float, Long or String throws IllegalArgumentException before anything is
     * written.
     */
    fun putBase(keyName: String, value: Any): Boolean? {
        val sp = getSp()
        val editor = sp?.edit()
        // 根据保存value不同的类型保存数据
        when (value) {
            is Int -> {
                editor?.putInt(keyName, value)
            }
            is Boolean -> {
                editor?.putBoolean(keyName, value)
            }
            is Float -> {
                editor?.putFloat(keyName, value)
            }
            is Long -> {
                editor?.putLong(keyName, value)
            }
            is String -> {
                editor?.putString(keyName, value)
            }
            else -> {
                throw IllegalArgumentException("SharedPreferences can,t be save this type")
            }
        }
        return editor?.commit()
    }





    fun getBoolean(keyName: String,defaultValue:Boolean = false): Boolean {
        return getSp()?.getBoolean(keyName,defaultValue)?:false
    }

    fun getString(keyName: String,defaultValue:String? = null):String{
        // With the default null defaultValue, a missing key returns "" rather than null.
        return getSp()?.getString(keyName,defaultValue)?:""
    }
}
