// Stand-in for Forge's PlayerEvent: PlayerLoggedInEvent is posted when a player has joined.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class PlayerEvent {
    private PlayerEvent() {}

    public record PlayerLoggedInEvent(Player entity) {
        public static final EventBus<PlayerLoggedInEvent> BUS = new EventBus<>();

        public Player getEntity() {
            return entity;
        }
    }
}
