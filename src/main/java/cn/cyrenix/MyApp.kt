/*
 * Stores the application context in a companion property, so SPUtil can reach SharedPreferences
 * without taking a Context.
 */
package cn.cyrenix

import android.app.Application
import android.content.Context

import kotlin.properties.Delegates

class MyApp : Application() {

    companion object{
        /**
         * Delegates.notNull throws if this is read before onCreate assigns it.
         */
        var CONTEXT: Context by Delegates.notNull()
    }
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        CONTEXT = applicationContext
    }
}
