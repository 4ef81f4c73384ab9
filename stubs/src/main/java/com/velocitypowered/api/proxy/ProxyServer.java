// Stand-in for the Velocity API: the proxy as a plug-in sees it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;

public interface ProxyServer {
    Scheduler getScheduler();

    Collection<Player> getAllPlayers();

    int getPlayerCount();
}
