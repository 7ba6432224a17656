// Stand-in for Discord's REST API and gateway on 127.0.0.1, for real JDA: guild 1, the bot, channels 10, 11.
package stub

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import java.util.concurrent.*
import org.yaml.snakeyaml.Yaml

const val BOT = """{"id":"2","username":"Bridge","bot":true}"""
const val READY = """{"user":$BOT,"guilds":[{"id":"1"}],"session_id":"1","private_channels":[]}"""
const val GUILD = """{"id":"1","member_count":1,"afk_timeout":300,"members":[{"user":$BOT,"roles":[]}],
    "roles":[{"id":"1","name":"@everyone","permissions":"3072","color":0,"position":0}],
    "channels":[{"id":"10","type":0,"name":"chat","position":0,"permission_overwrites":[]},
    {"id":"11","type":0,"name":"other","position":1,"permission_overwrites":[]}],
    "threads":[],"guild_scheduled_events":[],"emojis":[],"voice_states":[]}"""

class Discord(port: Int) {
    val posts = LinkedBlockingQueue<Map<*, *>>()
    private val clients = ConcurrentHashMap.newKeySet<WsContext>()
    private var sequence = 0L
    /**
     * No route checks the token, while Discord answers 401 to a bad one.
     */
    private val server = Javalin.create().get("/users/@me") { it.result(BOT) }
        .post("/channels/{id}/messages") {
            val post = Yaml().load<Map<*, *>>(it.body()) // JSON is YAML
            println("#${it.pathParam("id")} ${post["content"]}")
            // Any channel id gets a message and allowed_mentions is not applied; Discord rejects
            // unknown channels and honours that field.
            it.result(create(it.pathParam("id"), BOT, post["content"] as String))
            posts.add(post)
        }
        .ws("/") { ws ->
            ws.onConnect { clients.add(it); send(it, """{"op":10,"d":{"heartbeat_interval":41250}}""") }
            ws.onClose { clients.remove(it) }
            ws.onMessage {
                // Only heartbeat and identify get a reply; a resume or any other op is ignored,
                // unlike the real gateway.
                when (Regex("\"op\":(\\d)").find(it.message())?.groupValues?.get(1)) {
                    "1" -> send(it, """{"op":11}""")
                    "2" -> send(it, event("READY", READY), event("GUILD_CREATE", GUILD))
                }
            }
        }
        .start("127.0.0.1", port)

    fun settings() = "127.0.0.1:${server.port()}".let { "token: x, channel-id: 10, api-url: 'http://$it', gateway-url: 'ws://$it'" }

    fun say(channel: String, name: String, text: String) {
        create(channel, """{"id":"${name.hashCode() and 65535}","username":${quote(name)}}""", text)
    }

    private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    @Synchronized private fun send(socket: WsContext, vararg texts: String) = texts.forEach { socket.send(it) }

    @Synchronized private fun event(type: String, data: String) = """{"op":0,"s":${++sequence},"t":"$type","d":$data}"""

    // Each message goes to every client, its author's included, as on Discord
    @Synchronized private fun create(channel: String, author: String, content: String): String {
        val message = """{"id":"${++sequence}","type":0,"channel_id":"$channel","guild_id":"1","member":{"roles":[]},
            "author":$author,"content":${quote(content)},"mentions":[],"mention_roles":[]}"""
        clients.forEach { send(it, event("MESSAGE_CREATE", message)) }
        return message
    }
}

fun main(args: Array<String>) {
    val discord = Discord(args[0].toInt())
    println("discord: {${discord.settings()}}")
    for (line in generateSequence(::readLine)) line.split(": ", limit = 2).let { discord.say("10", it[0], it[1]) }
}
