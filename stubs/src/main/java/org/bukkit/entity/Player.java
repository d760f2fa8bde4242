// Stand-in for the Bukkit API: a player, whose permissions the stand-in server decides.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private final Predicate<String> permissions;

    public Player(String name, PrintStream out, Predicate<String> permissions) {
        super(name, out);
        this.permissions = permissions;
    }

    /**
     * Always the name here; in Bukkit, setDisplayName can change it.
     */
    public String getDisplayName() {
        return getName();
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.test(permission);
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + message);
    }
}
