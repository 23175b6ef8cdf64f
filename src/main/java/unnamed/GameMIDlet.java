package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the one GameApp, makes it current and starts its loop. */
public final class GameMIDlet extends MIDlet {
	GameApp app;

	protected final void startApp() {
		boolean starting = this.app == null;
		if (starting) {
			this.app = new GameApp(this);
		}
		Display.getDisplay(this).setCurrent(this.app);
		if (starting) {
			new Thread(this.app).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		this.app.running = false;
	}
}
