// Stand-in for the Bukkit server API, written from the plug-in's calls; not the real server.
package org.bukkit.command;

/** A command that plugin.yml declares; its executor and tab completer are set by the plug-in. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.tabCompleter = completer;
    }
}
