package com.ralrerel.demo.widget

/** Widget check-in is accepted only as an explicit internal action. */
object DemoListeningWidgetActionPolicy {
    const val CHECK_IN = "com.ralrerel.demo.widget.CHECK_IN"
    private const val PROVIDER_CLASS = "com.ralrerel.demo.widget.DemoListeningWidgetProvider"

    /**
     * Both must match exactly, so a null action or an intent without an explicit component is
     * rejected.
     */
    fun isExplicitInternalCheckIn(action: String?, componentClassName: String?): Boolean {
        return action == CHECK_IN && componentClassName == PROVIDER_CLASS
    }
}
