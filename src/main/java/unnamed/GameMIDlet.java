package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the one GameApp, makes it current and starts its loop. */
public final class GameMIDlet extends MIDlet {
	private GameApp app;

	protected final void startApp() {
		if (this.app == null) {
			this.app = new GameApp(this);
			new Thread(this.app).start();
		}
		Display.getDisplay(this).setCurrent(this.app);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		this.app.running = false;
	}
}
