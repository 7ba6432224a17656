// Stand-in for the Bukkit API and a Minecraft server: loads a plug-in jar and runs console lines.
package org.bukkit

import java.io.File
import java.lang.reflect.Method
import java.net.URLClassLoader
import java.util.concurrent.Executors
import org.bukkit.command.*
import org.bukkit.entity.Player
import org.bukkit.event.*
import org.bukkit.event.player.*
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

object ChatColor {
    @JvmStatic fun translateAlternateColorCodes(code: Char, text: String) = text.replace(Regex("(?i)\\Q$code\\E(?=[0-9a-fk-or])"), "§")
    @JvmStatic fun stripColor(text: String) = text.replace(Regex("(?i)§[0-9a-fk-orx]"), "")
}

class Bukkit(loader: ClassLoader) {
    val players = HashMap<String, Player>()
    private val handlers = HashMap<Method, Listener>()
    private val mainThread = Executors.newSingleThreadExecutor()
    private val console = CommandSender(::println)
    private val description = Yaml().load<Map<String, Any>>(loader.getResourceAsStream("plugin.yml"))
    private val plugin = loader.loadClass(description["main"] as String).getConstructor().newInstance() as JavaPlugin

    init {
        server = this
        plugin.dataFolder = File("plugins", description["name"] as String)
        for ((name, command) in description["commands"] as Map<String, Map<String, String>>) {
            // A command without usage throws here; Bukkit defaults its usage to a slash and the
            // name.
            plugin.commands[name] = Command(command["usage"]!!)
        }
        mainThread.submit(plugin::onEnable).get()
    }

    fun getPluginManager() = this
    fun runTask(owner: JavaPlugin, task: Runnable) = mainThread.execute(task)

    fun registerEvents(listener: Listener, owner: JavaPlugin) = listener.javaClass.methods
        .filter { it.isAnnotationPresent(EventHandler::class.java) }.forEach { handlers[it] = listener }

    /**
     * A handler's exception stops dispatch here, where Bukkit logs it and goes on to the other
     * handlers.
     */
    fun fire(event: Any) = handlers.keys.filter { it.parameterTypes[0].isInstance(event) }
        .sortedBy { it.getAnnotation(EventHandler::class.java).priority }.forEach { it.invoke(handlers[it], event) }

    // Runs a console line on the main thread; false: usage shown
    fun console(line: String): Boolean = mainThread.submit<Boolean> {
        val words = line.split(" ", limit = 3)
        when (words[0]) {
            "join" -> Player(words[1]).let { players[it.name] = it; fire(PlayerJoinEvent(it)) }
            "chat" -> fire(AsyncPlayerChatEvent(players[words[1]]!!, words[2]))
            "quit" -> fire(PlayerQuitEvent(players.remove(words[1])!!))
            "stop" -> plugin.onDisable()
            else -> {
                val args = line.substring(1).split(" ")
                val command = plugin.getCommand(args[0])!!
                val done = command.executor!!.onCommand(console, command, args[0], args.drop(1).toTypedArray())
                // Usage is sent as written; Bukkit first replaces <command> with the label.
                if (!done) console.sendMessage(command.usage)
                return@submit done
            }
        }
        true
    }.get()

    companion object {
        lateinit var server: Bukkit

        @JvmStatic fun getScheduler() = server
        @JvmStatic fun broadcastMessage(message: String) = (server.players.values + server.console).forEach { it.sendMessage(message) }

        @JvmStatic fun main(args: Array<String>) {
            Bukkit(URLClassLoader(arrayOf(File(args[0]).toURI().toURL()), Bukkit::class.java.classLoader))
            for (line in generateSequence(::readLine).takeWhile { it != "stop" }) {
                runCatching { server.console(line) }.onFailure { println(it.cause ?: it) }
            }
            server.console("stop")
            server.mainThread.shutdown()
        }
    }
}
