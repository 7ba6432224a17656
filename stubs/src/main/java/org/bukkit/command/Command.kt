// Stand-in for the Bukkit API: commands, as a plug-in's plugin.yml declares them.
package org.bukkit.command

fun interface CommandSender { fun sendMessage(message: String) }

fun interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean
}

/**
 * executor starts null, unlike Bukkit's PluginCommand, which defaults to the owning plugin.
 */
class Command(val usage: String) { var executor: CommandExecutor? = null }
