// Stand-in for Forge's TickEvent: ServerTickEvent.Post is posted after each server tick.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class TickEvent {
    private TickEvent() {}

    public static final class ServerTickEvent {
        private ServerTickEvent() {}

        public static final class Post {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
