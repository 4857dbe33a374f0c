// Stand-in for Minecraft's PlayerTeam: a team's name and its players' names.
package net.minecraft.world.scores;

import java.util.Set;
import java.util.TreeSet;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new TreeSet<>();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getPlayers() {
        return players;
    }
}
