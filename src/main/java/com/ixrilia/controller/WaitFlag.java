package com.ixrilia.controller;

final class WaitFlag {

	private v owner;

	/**
	 * Starts false. Set on the main thread by ProfileCreator and polled by v.open().
	 */
	public boolean ready;

	WaitFlag(v owner) {
		this.owner = owner;
	}
}
