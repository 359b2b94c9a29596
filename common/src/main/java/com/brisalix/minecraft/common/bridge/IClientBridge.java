/*
 * Client-side hooks: readiness checks, command forwarding and running tasks on the client thread.
 */
package com.brisalix.minecraft.common.bridge;

public interface IClientBridge {
	boolean hasActiveWorld();
	boolean canForwardCommands();
	void forwardCommands(String payloadJson);
	void runOnClientThread(Runnable task);
}
