/*
 * Contract for statistics backends: FTStatManager implements it, StatServiceFactory holds the
 * active instance, and StatTracker forwards every event to it.
 */
package co.rendania.stat

import java.util.HashMap

interface IStatService {

    /**
     * @param actionType     事件类型
     * @param event     埋点事件
     * @param params       事件参数
     */
    fun onTrackEvent(event: String, actionType: String, params: HashMap<String, Any?>?)

    /**
     * @param event     埋点事件
     * @param duration     耗时
     * @param params       事件参数
     */
    fun onLongTrackEvent(event: String, duration: Long, params: HashMap<String, Any?>?)
}
