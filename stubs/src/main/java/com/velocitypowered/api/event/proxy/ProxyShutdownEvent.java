// Stand-in for the Velocity API: fired when the proxy shuts down.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
