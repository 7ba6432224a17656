// Stand-in for the Bukkit API: a player's events.
package org.bukkit.event.player

import org.bukkit.entity.Player

class PlayerJoinEvent(val player: Player)
class PlayerQuitEvent(val player: Player)
/**
 * message is fixed here, while Bukkit's event lets handlers change it with setMessage.
 */
class AsyncPlayerChatEvent(val player: Player, val message: String) { var isCancelled = false }
