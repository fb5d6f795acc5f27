package com.ixrilia.controller;

final class WaitFlag {

	private SamsungLeConnection owner;

	/**
	 * Starts false. Set on the main thread by ProfileCreator and polled by SamsungLeConnection.open().
	 */
	public boolean ready;

	WaitFlag(SamsungLeConnection owner) {
		this.owner = owner;
	}
}
