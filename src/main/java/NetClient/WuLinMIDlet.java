/*
 * Entry point: on the first start of a run it asks the trial library whether the launch limit has
 * expired and stops if so, then shows the game canvas. A static instance lets exitApp shut down
 * from anywhere.
 */
package NetClient;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class WuLinMIDlet extends MIDlet {
	/**
	 * Static, so the check runs once per process, not on each resume.
	 */
	private static boolean isMasTrialStarted = false;
	private GameCanvas gameCanvas = new GameCanvas(this);

	protected void startApp() throws MIDletStateChangeException {
		if(!isMasTrialStarted) {
			//每次启动应用进行使用次数的检查
			if (TrialOnLaunches.expirationOnLaunches(this))
				return;
			//设置应用已为本周期内第一次启动
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		startGameCanvas();
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void destroyApp(boolean unconditional) {
		System.out.println("asdfasf");
	}

	public void pauseApp() {
	}

	public void startGameCanvas() {
		Display.getDisplay(this).setCurrent(gameCanvas);
		gameCanvas.updateMusicForState();
	}

	private static WuLinMIDlet instance = null;
	public WuLinMIDlet() {
		instance = this;
	}
}
