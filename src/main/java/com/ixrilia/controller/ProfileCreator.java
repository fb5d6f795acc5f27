package com.ixrilia.controller;

import android.app.Application;

final class ProfileCreator implements Runnable {

	private SamsungLeConnection owner;

	private Application context;

	private WaitFlag waitingFlag;

	ProfileCreator(SamsungLeConnection owner, Application context, WaitFlag waitingFlag) {
		this.owner = owner;
		this.context = context;
		this.waitingFlag = waitingFlag;
	}

	@Override
	public final void run() {
		// profile is assigned before ready is set; SamsungLeConnection.open() uses the profile once it sees ready.
		this.owner.profile = this.owner.new LeClientProfile(this.context);
		this.waitingFlag.ready = true;
	}
}
