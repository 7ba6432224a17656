/*
 * Runs the plugin's reload command: with exactly the argument reload it calls reloadDiscordBot and
 * confirms to the sender.
 */
package com.yourname.discordchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DiscordChatCommand implements CommandExecutor {
    private final DiscordChat plugin;

    public DiscordChatCommand(DiscordChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other arguments, or none, return false, so Bukkit shows the command's usage instead.
        if (args.length != 1 || !args[0].equals("reload")) return false;
        plugin.reloadDiscordBot();
        sender.sendMessage("DiscordChat reloaded.");
        return true;
    }
}
