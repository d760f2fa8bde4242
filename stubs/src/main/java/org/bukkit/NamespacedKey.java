// Stand-in for the Bukkit API: an advancement's key, such as story/mine_stone.
package org.bukkit;

public class NamespacedKey {
    private final String key;

    public NamespacedKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
