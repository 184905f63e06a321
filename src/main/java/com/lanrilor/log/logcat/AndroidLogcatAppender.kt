/*
 * Sends log calls that pass the level filter straight to Android Logcat under a prefixed tag,
 * without the template and aggregator path of BaseAppender.append.
 */
package com.lanrilor.log.logcat

import android.text.TextUtils
import android.util.Log
import com.lanrilor.log.BaseAppender
import com.lanrilor.log.LogLevelFilter

class AndroidLogcatAppender(filter: LogLevelFilter) : BaseAppender<Any, Any>(filter){

    override fun shouldAppend(): Boolean {
        return true
    }

    override fun append(level: Int, tag: String, msg: String, th: Throwable?) {
        if (filter.accept(level, tag, msg, th)) {
            // An empty tag gets the bare "LanriLor" tag; any other tag becomes "LanriLor_<tag>".
            val fullTag = if (TextUtils.isEmpty(tag)) "LanriLor" else "LanriLor_$tag"
            // Only the six android.util.Log level constants are mapped; any other level value
            // passes the filter but is written nowhere.
            when (level) {
                Log.VERBOSE -> Log.v(fullTag, msg, th)
                Log.DEBUG -> Log.d(fullTag, msg, th)
                Log.INFO -> Log.i(fullTag, msg, th)
                Log.WARN -> Log.w(fullTag, msg, th)
                Log.ERROR -> Log.e(fullTag, msg, th)
                Log.ASSERT -> Log.wtf(fullTag, msg, th)
            }
        }
    }
}
