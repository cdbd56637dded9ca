/*
 * Stand-in for the billing SDK's trial-by-launches check, which no registry serves. It always
 * answers unpaid: the app runs as a trial of LAUNCHES launches, counted as records in a record
 * store of its own. Once they are spent, a plain screen says the trial has ended.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialOnLaunches {
	private static final int LAUNCHES = 10;
	private static final String STORE = "trialLaunches";

	public static boolean expirationOnLaunches(MIDlet midlet) {
		if (launchesCounted() < LAUNCHES) {
			return false;
		}
		Form ended = new Form("试用结束");
		ended.append("试用次数已用完");
		Display.getDisplay(midlet).setCurrent(ended);
		return true;
	}

	public static void setIsCheckedExpiration() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			store.addRecord(new byte[] {1}, 0, 1);
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println("trial count error " + ex);
		}
	}

	/**
	 * A store that cannot be read counts as spent, so no failure lets the game pass.
	 */
	private static int launchesCounted() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			int launches = store.getNumRecords();
			store.closeRecordStore();
			return launches;
		} catch (RecordStoreException ex) {
			System.out.println("trial count error " + ex);
			return LAUNCHES;
		}
	}
}
