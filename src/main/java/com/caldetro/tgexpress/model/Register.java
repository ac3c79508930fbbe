/*
 * A plain holder for a registration reply. Its fields are set once and have no getters, so nothing
 * here reads them back.
 */
package com.caldetro.tgexpress.model;

/**
 * The reply to a registration: whether it succeeded, the registered id and the server's message.
 */
public class Register {

	private boolean result;
	private String uniqueId;
	private String registerMessage;

	public Register(
			boolean result,
			String uniqueId,
			String registerMessage) {
		this.result = result;
		this.uniqueId = uniqueId;
		this.registerMessage = registerMessage;
	}
}
