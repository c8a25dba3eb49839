/*
 * Holds a partial profile update where null fields are left out; construction fails if every field
 * is null, the nickname is blank or over 50 characters, or the introduction is over 200
 * characters.
 */
package com.ralrerel.demo.network

data class OfficialProfilePatch(
    val nickname: String? = null,
    val introduction: String? = null,
    val showMoment: Boolean? = null
) {
    init {
        nickname?.let { require(it.isNotBlank() && it.length <= 50) { "昵称长度不正确" } }
        introduction?.let { require(it.length <= 200) { "个人简介不能超过 200 个字符" } }
        require(nickname != null || introduction != null || showMoment != null) { "没有需要保存的资料" }
    }

    /**
     * Hides the text values, so log output shows only which text fields were set.
     */
    override fun toString(): String = "OfficialProfilePatch(" +
        "nickname=${nickname?.let { "[REDACTED]" }}, " +
        "introduction=${introduction?.let { "[REDACTED]" }}, " +
        "showMoment=$showMoment)"
}
