// Stand-in for the Bukkit API: an online player, keeping the lines sent to it.
package org.bukkit.entity

import java.util.concurrent.LinkedBlockingQueue
import org.bukkit.command.CommandSender

class Player(val name: String) : CommandSender {
    val received = LinkedBlockingQueue<String>()
    override fun sendMessage(message: String) { received.add(message) }
}
