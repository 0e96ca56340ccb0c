/*
 * Creates and shows the Game once, on the first startApp. Later startApp and pauseApp calls only
 * set or clear the shared Game.paused flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet
{
	private Game game;

	protected void startApp()
	{
		if (game == null)
		{
			game = new Game(this);
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
		Game.paused = false;
	}

	protected void pauseApp()
	{
		Game.paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
