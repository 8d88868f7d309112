/*
 * Creates and initializes one Game on the first startApp, resumes it on every startApp, forwards
 * pauseApp, and on destroy saves state when Game.currentState is 16 before shutting down graphics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftAS2M
extends MIDlet
{
    public static GloftAS2M instance;
    private static Game gameController;
    
    public GloftAS2M() { instance = this; }
    
    public final void destroyApp(boolean unconditional) {
        if (Game.currentState == 16) { RecordStore2.saveState(true); }
        if (gameController != null) { GfxUtil.shutdown(); }
    }
    
    public final void pauseApp() { gameController.pause(); }
    
    public final void startApp() {
        if (gameController == null) {
            gameController = new Game(this, Display.getDisplay(this));
            gameController.initialize();
        }
        gameController.resume();
    }
}
