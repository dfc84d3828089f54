/*
 * Builds analytics events that pair a numeric id with a name derived from it and a set of
 * parameters, and turns them into JSON. The constructor is private, so events come only from the
 * companion factory methods, each of which fills in the parameters for one kind of event. putParam
 * adds more string parameters and returns the same event, so calls can be chained. toJson writes
 * the event name under KEY_EVENT_NAME next to the parameters.
 */
package app.analytics

import app.core.EventParams

class AnalyticsEvent private constructor(val eventId: Int, val eventName: String, val eventParams: EventParams) {
    companion object EventFactory {
        /**
         * For example, eventId 888010 gives the name "RT_888010".
         */
        fun buildEventName(eventId: Int) = "RT_" + eventId

        fun newAdEvent(eventId: Int, placement: Int, targetAdUnitId: String? = null): AnalyticsEvent {
            // A null ad unit id is stored as an empty string, so the ad unit key is always
            // present.
            return AnalyticsEvent(eventId, buildEventName(eventId), EventParams().putInt(KEY_PLACEMENT, placement).putString(KEY_AD_UNIT, targetAdUnitId ?: ""))
        }

        fun newPageEvent(eventId: Int, pageName: String): AnalyticsEvent {
            return AnalyticsEvent(eventId, buildEventName(eventId), EventParams().putString(KEY_PAGE_NAME, pageName))
        }

        /**
         * Carries only the id and derived name; any parameters must be added later with putParam.
         */
        fun newEvent(eventId: Int): AnalyticsEvent {
            return AnalyticsEvent(eventId, buildEventName(eventId), EventParams())
        }

        const val KEY_PLACEMENT = "k2"
        const val KEY_AD_UNIT = "k3"
        const val KEY_PAGE_NAME = "k4"
        const val KEY_K5 = "k5"
        const val KEY_K6 = "k6"
        const val PAGE_SPLASH = "splash"
        const val PAGE_MAIN = "main"
        const val PAGE_LOCKER = "locker"
        const val SCENE_START = "scene_start"
        const val SCENE_RESULT = "scene_result"
        const val EVENT_ID_888010 = 888010
        const val EVENT_ID_888020 = 888020
        const val EVENT_ID_888021 = 888021
        const val EVENT_ID_888022 = 888022
        const val EVENT_ID_888030 = 888030
        const val EVENT_ID_888040 = 888040
        const val EVENT_ID_900001 = 900001
        const val EVENT_ID_999000 = 999000
        const val EVENT_ID_999001 = 999001
        const val EVENT_ID_999002 = 999002
        const val EVENT_ID_999004 = 999004
        const val EVENT_ID_999003 = 999003
        const val EVENT_ID_999005 = 999005
        const val EVENT_ID_999006 = 999006
        const val EVENT_ID_999007 = 999007
        const val EVENT_ID_886001 = 886001
        const val EVENT_ID_886002 = 886002
        const val EVENT_ID_886003 = 886003
        const val KEY_EVENT_NAME = "k1"
    }

    fun toJson() = eventParams.toJsonObject().also { it.put(KEY_EVENT_NAME, eventName) }.toString()

    /**
     * Changes this event's own parameters and returns the same event rather than a new one.
     */
    fun putParam(key: String, value: String) = also { eventParams.putString(key, value) }

    /**
     * Gives the default object text, not the JSON; call toJson to get the event data.
     */
    override fun toString(): String = super.toString()

    /**
     * These markers use SOURCE retention, so they are dropped at compile time and cannot be seen
     * at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class NonNull2

    @Retention(AnnotationRetention.SOURCE)
    annotation class Nullable2

    @Retention(AnnotationRetention.SOURCE)
    annotation class Hidden

    @Retention(AnnotationRetention.SOURCE)
    annotation class Beta
}
