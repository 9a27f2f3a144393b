import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Hulk extends MIDlet
{
    public static boolean running = false;
    public static GameCanvas canvas;
    public static String version;
    static MIDlet midlet;
    
    public Hulk() {
        // Sound is enabled whenever the descriptor defines a "sound" property
        MenuScreen.soundOn = (this.getAppProperty("sound") != null);
        Hulk.canvas = new GameCanvas();
        Hulk.midlet = this;
        Hulk.version = this.getAppProperty("MIDlet-Version");
    }
    
    protected final void startApp() {
        Display.getDisplay(this).setCurrent(Hulk.canvas);
        // callSerially runs the canvas on the UI event thread after the canvas has been made
        // current, so drawing always starts once it is on screen.
        Display.getDisplay(this).callSerially(Hulk.canvas);
    }
    
    public final void pauseApp() {
    }
    
    public final void destroyApp(final boolean unconditional) {
        // Clearing the flag makes the next frame end the MIDlet.
        Hulk.running = false;
    }
}
