// Stand-in for the Bukkit API: a plug-in's base, set up by org.bukkit.Bukkit.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.configuration.file.FileConfiguration
import org.yaml.snakeyaml.Yaml

open class JavaPlugin {
    lateinit var dataFolder: File
    val commands = HashMap<String, Command>()
    val server get() = Bukkit.server
    val logger: Logger get() = Logger.getLogger(dataFolder.name)
    private val file get() = File(dataFolder, "config.yml")
    private var loaded: FileConfiguration? = null
    val config get() = loaded ?: reloadConfig().let { loaded!! }

    open fun onEnable() {}
    open fun onDisable() {}
    fun getCommand(name: String) = commands[name]
    /**
     * Unlike Bukkit, a missing file throws and the jar's config.yml gives no defaults.
     */
    fun reloadConfig() { loaded = FileConfiguration(Yaml().load<Any>(file.readText())) }

    fun saveDefaultConfig() {
        dataFolder.mkdirs()
        if (!file.exists()) file.writeBytes(javaClass.classLoader.getResourceAsStream("config.yml")!!.readBytes())
    }
}
