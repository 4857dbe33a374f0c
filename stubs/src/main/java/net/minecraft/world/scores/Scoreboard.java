// Stand-in for Minecraft's Scoreboard: named teams; a player is in at most one team.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike Minecraft, a duplicate team name returns the existing team rather than throwing.
 */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new TreeMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        return teams.computeIfAbsent(name, PlayerTeam::new);
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return teams.values();
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        teams.values().forEach(other -> other.getPlayers().remove(player));
        return team.getPlayers().add(player);
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        team.getPlayers().remove(player);
    }
}
