package com.lanrilor.log

/**
 * The primary constructor is private, so the only way to build one leaves template and aggregator
 * null.
 */
abstract class BaseAppender<T, X> private constructor(private val template: Template<out T>?,
                                                      private val aggregator: LogSink<in T, out X>?,
                                                      val filter: LogFilter) : LogAppender {

    constructor(filter: LogFilter) : this(null, null, filter)

    override fun append(level: Int, tag: String, msg: String, th: Throwable?) {
        if (filter.accept(level, tag, msg, th)) {
            // Nothing is appended without an aggregator; once one is set, the template must produce the entry
            aggregator?.let {
                it.write(template?.aggregate(level, tag, msg, th)
                        ?: throw IllegalStateException("A [Template] instance is must be set with the current [Aggregator]"))
            }
        }
    }


}
