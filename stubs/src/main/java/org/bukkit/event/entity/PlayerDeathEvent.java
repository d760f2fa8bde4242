// Stand-in for the Bukkit API: a player dies, with the message the server shows for it.
package org.bukkit.event.entity;

public class PlayerDeathEvent {
    private final String deathMessage;

    public PlayerDeathEvent(String deathMessage) {
        this.deathMessage = deathMessage;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
