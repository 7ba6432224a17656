/*
 * Relays chat between a Bukkit server and one Discord text channel through a JDA bot. onEnable
 * reads config.yml into fields, registers this class for player chat, join and quit events, and
 * starts the bot when discord.enabled is true. Those event handlers escape player text and queue
 * it to the channel. Discord messages arrive on JDA's threads in DiscordListener, are filtered to
 * the configured channel, and are handed to the server thread to broadcast in the configured
 * format. The enabled flag is shared by both sides, and a failed bot start clears it, which stops
 * the game-side handlers from sending.
 */
package com.yourname.discordchat;

import java.util.EnumSet;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;
import net.dv8tion.jda.api.utils.MarkdownSanitizer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordChat extends JavaPlugin implements Listener {
    /**
     * Null until initializeBot's builder returns; onDisable and each send method check it before
     * use.
     */
    private JDA jda;
    /**
     * Looked up on every send rather than cached, so a channel that cannot be found only skips
     * that one message.
     */
    private String channelId;
    private String token;
    /**
     * An empty value here or in gatewayUrl means JDA's default REST base URL or gateway is used,
     * as chosen in initializeBot.
     */
    private String apiUrl;
    private String gatewayUrl;
    private String messageFormat;
    private String joinFormat;
    private String leaveFormat;
    /**
     * Read from discord.enabled and set to false when the bot fails to start.
     */
    private boolean enabled;

    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();
        
        // Load configuration
        loadConfig();
        
        // Register events
        getServer().getPluginManager().registerEvents(this, this);
        
        // Only initialize bot if enabled in config
        if (enabled) {
            // Blocks the enabling thread until the bot is ready or fails, because initializeBot
            // waits on awaitReady.
            initializeBot();
        } else {
            getLogger().warning("DiscordChat is disabled in config. Discord integration will not work.");
        }
        
        // Register command
        getCommand("discordchat").setExecutor(new DiscordChatCommand(this));
        
        getLogger().info("DiscordChat has been enabled!");
    }

    @Override
    public void onDisable() {
        // Skipped when the bot was never built. The farewell is queued before shutdown is called.
        if (jda != null) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                channel.sendMessage("**Server is shutting down!**").queue();
            }
            jda.shutdown();
        }
        getLogger().info("DiscordChat has been disabled!");
    }

    /**
     * Every key falls back to a default when absent. This reads the in-memory config, so callers
     * must run reloadConfig first to see changes on disk.
     */
    private void loadConfig() {
        FileConfiguration config = getConfig();
        
        // Load Discord settings
        token = config.getString("discord.token", "");
        channelId = config.getString("discord.channel-id", "");
        apiUrl = config.getString("discord.api-url", "");
        gatewayUrl = config.getString("discord.gateway-url", "");
        
        // Load message formats
        messageFormat = config.getString("formats.message", "&7[&9Discord&7] &f{username}&7: &f{message}");
        joinFormat = config.getString("formats.join", "&7[&9Discord&7] &a{username} has joined the server");
        leaveFormat = config.getString("formats.leave", "&7[&9Discord&7] &c{username} has left the server");
        
        // Load enabled state
        enabled = config.getBoolean("discord.enabled", true);
    }

    /**
     * Shuts the old bot down before building a new one, so two sessions do not relay the same
     * messages. If the reloaded config disables the bot, enabled stays false and the handlers
     * return early.
     */
    public void reloadDiscordBot() {
        if (jda != null) {
            jda.shutdown();
        }
        reloadConfig(); // Re-read config.yml from disk before initializing
        loadConfig();
        if (enabled) {
            initializeBot();
        }
    }

    private void initializeBot() {
        try {
            // All gateway intents are requested, including privileged ones such as message
            // content. The Discord application must allow them, or startup fails into the catch
            // below.
            jda = JDABuilder.createDefault(token, EnumSet.allOf(GatewayIntent.class))
                    .addEventListeners(new DiscordListener())
                    // Set URLs point the bot at another Discord
                    .setRestConfig(apiUrl.isEmpty() ? new RestConfig() : new RestConfig().setBaseUrl(apiUrl))
                    .setSessionController(new ConcurrentSessionController() {
                        @Override
                        public String getGateway() {
                            // JDA calls this when it needs the gateway address. A configured URL
                            // replaces the one JDA would otherwise use.
                            return gatewayUrl.isEmpty() ? super.getGateway() : gatewayUrl;
                        }
                    })
                    .build();
                    
            // Waits until the bot has logged in and filled its cache, so the channel lookup just
            // below can find the channel.
            jda.awaitReady();
            
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {
                channel.sendMessage("**Server has started!**").queue();
            } else {
                getLogger().warning("Could not find Discord channel with ID: " + channelId);
            }
            
        } catch (InterruptedException e) {
            getLogger().severe("Bot initialization was interrupted");
            enabled = false;
            // Restores the interrupt flag that was cleared when awaitReady threw, so the calling
            // thread can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            getLogger().severe("Error initializing Discord bot: " + e.getMessage());
            e.printStackTrace();
            // Any other failure, such as a rejected token, also disables relaying. jda may be left
            // null or holding an instance that never became ready.
            enabled = false;
        }
    }

    /**
     * MONITOR runs after other plugins have decided, so the cancelled check sees the final
     * outcome. The event fires off the main thread, and this path only queues a JDA request.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!enabled || event.isCancelled()) {
            return;
        }
        
        Player player = event.getPlayer();
        String message = event.getMessage();
        
        // Send to Discord
        sendMessageToDiscord(player.getName(), message);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled) {
            return;
        }
        
        Player player = event.getPlayer();
        sendJoinMessageToDiscord(player.getName());
    }

    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        if (!enabled) {
            return;
        }
        
        Player player = event.getPlayer();
        sendLeaveMessageToDiscord(player.getName());
    }

    private void sendMessageToDiscord(String username, String message) {
        if (jda == null) return;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            channel.sendMessage("**" + MarkdownSanitizer.escape(username) + "**: " + MarkdownSanitizer.escape(message))
                    .setAllowedMentions(EnumSet.noneOf(Message.MentionType.class))
                    .queue();
        }
    }

    private void sendJoinMessageToDiscord(String username) {
        if (jda == null) return;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            channel.sendMessage(":green_circle: **" + MarkdownSanitizer.escape(username) + "** has joined the server")
                    .setAllowedMentions(EnumSet.noneOf(Message.MentionType.class))
                    .queue();
        }
    }

    private void sendLeaveMessageToDiscord(String username) {
        if (jda == null) return;
        
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) {
            channel.sendMessage(":red_circle: **" + MarkdownSanitizer.escape(username) + "** has left the server")
                    .setAllowedMentions(EnumSet.noneOf(Message.MentionType.class))
                    .queue();
        }
    }

    /**
     * Colour codes are translated before the placeholders are filled with colour-stripped text.
     * This removes § codes from Discord text, while & sequences stay literal. For example, the
     * format "&f{username}: {message}" with Alex and "hi" gives "§fAlex: hi".
     */
    public void sendMessageToMinecraft(String username, String message) {
        String formatted = ChatColor.translateAlternateColorCodes('&', messageFormat)
                        .replace("{username}", ChatColor.stripColor(username))
                        .replace("{message}", ChatColor.stripColor(message));
        Bukkit.broadcastMessage(formatted);
    }

    /**
     * Runs on JDA's threads, so it hands work to the Bukkit scheduler instead of touching the
     * server directly.
     */
    private class DiscordListener extends ListenerAdapter {
        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            // Ignoring bot authors keeps this plugin's own relayed messages from echoing back into
            // game chat.
            if (event.getAuthor().isBot()) return;
            // Messages from every channel the bot can see arrive here, and only the configured
            // channel is relayed.
            if (!event.getChannel().getId().equals(channelId)) return;
            
            String username = event.getAuthor().getName();
            // getContentDisplay renders mentions as readable names instead of raw IDs.
            String message = event.getMessage().getContentDisplay();
            
            // Send to Minecraft on the main server thread
            Bukkit.getScheduler().runTask(DiscordChat.this, () -> {
                sendMessageToMinecraft(username, message);
            });
        }
    }
}
