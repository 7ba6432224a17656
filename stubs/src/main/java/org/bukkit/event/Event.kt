// Stand-in for the Bukkit API: event listeners, whose handlers run in priority order.
package org.bukkit.event

interface Listener

enum class EventPriority { NORMAL, MONITOR }

/**
 * No ignoreCancelled here, unlike Bukkit's EventHandler, so cancelled events reach every handler.
 */
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL)
