package com.ixrilia.controller;

import android.app.Application;

final class ProfileCreator implements Runnable {

	private v owner;

	private Application context;

	private WaitFlag waitingFlag;

	ProfileCreator(v owner, Application context, WaitFlag waitingFlag) {
		this.owner = owner;
		this.context = context;
		this.waitingFlag = waitingFlag;
	}

	@Override
	public final void run() {
		// profile is assigned before ready is set; v.open() uses the profile once it sees ready.
		this.owner.profile = this.owner.new LeClientProfile(this.context);
		this.waitingFlag.ready = true;
	}
}
