import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftKRFA extends MIDlet
{
  static GameCanvas game = null; //Main display singleton

  //Called by the platform to start or resume the application
  public final void startApp()
  {
    // The canvas is built and started only on the first call; later calls, such as after a pause,
    // only resume the existing one.
    if (game == null)
    {
      //Create game canvas and run it
      game = new GameCanvas(this, Display.getDisplay(this));
      game.onStart();
    }
    //Resume game
    game.resume();
  }

  //Called whenever the game pauses
  public final void pauseApp()
  {
    Graphics2.pause();
    Graphics2.saveState();
  }

  //Called when the game stops
  public final void destroyApp(boolean unconditional)
  {
    if (game != null)
    {
      Graphics2.shutdown();
    }
  }
}
