// Stand-in for the Bukkit API: settings read from YAML, looked up by dotted path.
package org.bukkit.configuration.file

class FileConfiguration(private val root: Any?) {
    private fun get(path: String) = path.split(".").fold(root) { value, key -> (value as? Map<*, *>)?.get(key) }
    fun getString(path: String, def: String) = get(path)?.toString() ?: def
    fun getBoolean(path: String, def: Boolean) = get(path) as? Boolean ?: def
}
