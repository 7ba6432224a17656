/*
 * Runs the plugin end to end on the stub server against one fake Discord that both tests share.
 * start points config.yml at that Discord and boots the server. The plugin's posts queue up in
 * discord.posts and posted checks them in order, while discord.say reaches players' received
 * queues. Each test must drain every post it causes, or the next test reads the leftovers.
 */
package com.yourname.discordchat

import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import org.bukkit.Bukkit
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stub.Discord

val discord = Discord(0)
val config = File("plugins/DiscordChat/config.yml")

class DiscordChatTest {
    private fun start(settings: String): Bukkit {
        config.parentFile.mkdirs()
        // Test settings come after discord.settings(), so a repeated key such as channel-id: 99
        // overrides the 10.
        config.writeText("discord: {${discord.settings()}, $settings}\n")
        return Bukkit(javaClass.classLoader)
    }

    // Waits up to 9 s per expected post; a missing one gives null and fails the test.
    private fun posted(vararg contents: String) =
        contents.map { content -> discord.posts.poll(9, SECONDS).also { assertEquals(content, it["content"]) } }.last()

    @Test
    fun serverEventsArePostedEscapedOnlyWithBotAndChannel() {
        config.delete()
        Bukkit(javaClass.classLoader).console("stop")
        // With no config.yml, startup must copy the jar's default verbatim.
        assertEquals(File("src/main/resources/config.yml").readText(), config.readText())
        // Neither this run nor the next may post: any post from them would come before Server has
        // started! and break the next check.
        start("enabled: false").console("stop")
        start("channel-id: 99").console("stop")
        val server = start("enabled: true")
        server.console("join _Steve_")
        server.fire(AsyncPlayerChatEvent(server.players["_Steve_"]!!, "no").apply { isCancelled = true })
        listOf("chat _Steve_ *hi* @everyone", "quit _Steve_", "stop").forEach(server::console)
        val chat = posted("**Server has started!**", """:green_circle: **\_Steve\_** has joined the server""",
            """**\_Steve\_**: \*hi\* @everyone""")
        assertEquals(listOf<Any>(), (chat["allowed_mentions"] as Map<*, *>)["parse"])
        posted(""":red_circle: **\_Steve\_** has left the server""", "**Server is shutting down!**")
    }

    @Test
    fun discordMessagesReachPlayersAndReloadTakesNewConfig() {
        val server = start("enabled: true")
        server.console("join Steve")
        posted("**Server has started!**", ":green_circle: **Steve** has joined the server")
        val shown = server.players["Steve"]!!.received
        discord.say("11", "Bob", "elsewhere")
        discord.say("10", "Bob", "&cHi")
        assertEquals("§7[§9Discord§7] §fBob§7: §f&cHi", shown.poll(9, SECONDS))
        config.appendText("formats: {message: '{username}: {message}'}")
        assertTrue(server.console("/discordchat reload"))
        posted("**Server has started!**")
        discord.say("10", "Bob", "hi")
        assertEquals("Bob: hi", shown.poll(9, SECONDS))
        assertFalse(server.console("/discordchat nonsense"))
        server.console("stop")
        posted("**Server is shutting down!**")
    }
}
