/*
 * Immutable outcome reported for one action; status holds one of the three constants, and only
 * queued is non-final. duplicate marks a replayed earlier result.
 */
package com.brisalix.minecraft.common.delivery;

public record DispatchResult(
	String correlationId,
	String status,
	String message,
	String capability,
	boolean duplicate
) {
	public static final String QUEUED = "queued";
	public static final String ACCEPTED = "accepted";
	public static final String ERROR = "error";

	public boolean isFinal() {
		return !QUEUED.equals(status);
	}

	DispatchResult asDuplicate() {
		return new DispatchResult(correlationId, status, message, capability, true);
	}
}
