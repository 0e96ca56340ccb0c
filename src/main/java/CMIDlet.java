import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet
{
	private d game;

	protected void startApp()
	{
		if (game == null)
		{
			game = new d(this);
			Display.getDisplay(this).setCurrent(game);
			game.start();
		}
		d.paused = false;
	}

	protected void pauseApp()
	{
		d.paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
