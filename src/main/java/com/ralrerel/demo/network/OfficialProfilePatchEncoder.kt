/*
 * Turns a patch into one UTF-8 JSON object per set field, in the fixed order nickname,
 * introduction, show_moment, so a patch with two fields yields two separate payloads, not one
 * combined object.
 */
package com.ralrerel.demo.network

import org.json.JSONObject

object OfficialProfilePatchEncoder {
    fun encode(patch: OfficialProfilePatch): List<ByteArray> {
        val payloads = mutableListOf<ByteArray>()
        patch.nickname?.let {
            payloads += JSONObject().put("nickname", it).toString().toByteArray(Charsets.UTF_8)
        }
        patch.introduction?.let {
            payloads += JSONObject().put("introduction", it).toString().toByteArray(Charsets.UTF_8)
        }
        patch.showMoment?.let {
            payloads += JSONObject().put("show_moment", it).toString().toByteArray(Charsets.UTF_8)
        }
        return payloads
    }
}
