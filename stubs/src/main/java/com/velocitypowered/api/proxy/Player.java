// Stand-in for the Velocity API: a player connected to the proxy.
package com.velocitypowered.api.proxy;

import java.util.UUID;

public interface Player {
    UUID getUniqueId();

    String getUsername();
}
