package com.ralrerel.demo.settings

/**
 * 锁屏设置。纯数据类，不依赖 Android/Compose。
 */
data class LockScreenSettings(
    val enabled: Boolean,
    val style: Int
)
