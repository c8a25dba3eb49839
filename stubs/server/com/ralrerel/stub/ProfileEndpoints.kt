// Stand-in for the official service: the account profile (GET reads it; POST changes one field a
// request, as network/OfficialProfilePatchEncoder writes them), in the shape
// network/OfficialProfileParser reads.
package com.ralrerel.stub

import org.json.JSONArray
import org.json.JSONObject

object ProfileEndpoints : StubEndpoints {
    override fun register(server: OfficialStubServer) {
        server.route("/api/v5/user/profile") { call ->
            val account = call.requireAccount()
            val profile = account.state("profile") {
                JSONObject()
                    .put("nickname", account.nickname)
                    .put("vocabulary", 0)
                    .put("level", "")
                    .put("identity", "")
                    .put("introduction", "")
                    .put("show_moment", false)
                    .put("tags", JSONArray())
            }
            synchronized(profile) {
                when (call.method) {
                    "GET" -> Unit
                    "POST" -> change(profile, call.json())
                    else -> throw StubError(405)
                }
                StubReply.json(JSONObject().put("data", JSONObject(profile.toString())))
            }
        }
    }

    private fun change(profile: JSONObject, patch: JSONObject) {
        val names = patch.keys().asSequence().toList()
        if (names.isEmpty()) throw StubError(400)
        // Checked in full before anything changes, so a refused request changes nothing.
        names.forEach { name ->
            val value = patch.get(name)
            val valid = when (name) {
                "nickname" -> value is String && value.isNotBlank() && value.length <= 50
                "introduction" -> value is String && value.length <= 200
                "show_moment" -> value is Boolean
                else -> false
            }
            if (!valid) throw StubError(400)
        }
        names.forEach { profile.put(it, patch.get(it)) }
    }
}
