package util

import app.update.AppConfig
import org.json.JSONException
import org.json.JSONObject

object UpdateParser {
    // Config sources are read over https only.
    @JvmStatic
    fun isUsableUrl(url: String?): Boolean = UpdateUtils.isAllowedUrl(url)

    /**
     * Reads the object under jsonKey, for example
     * {"app_config": {"revision": 3, "siteUrl": "https://…", "version": "1.1", "apkUrl": "https://…"}}.
     * Returns null when the text is not JSON, the key is missing or a field is missing or mistyped.
     */
    @JvmStatic
    fun parseConfig(text: String, jsonKey: String): AppConfig? = try {
        val config = JSONObject(text).getJSONObject(jsonKey)
        AppConfig(
            config.getLong("revision"),
            config.getString("siteUrl"),
            config.getString("version"),
            config.getString("apkUrl")
        )
    } catch (e: JSONException) {
        null
    }
}
