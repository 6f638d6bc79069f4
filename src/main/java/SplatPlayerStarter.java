/**
 * This class is used to start the splat player in a separate thread.
 */

final class SplatPlayerStarter implements Runnable
{
	private final MIDPCanvas canvas;
	
	/**
	 * Constructor.
	 * 
	 * @param canvas The MIDPCanvas to be used to get the splat player from.
	 */
	
	SplatPlayerStarter( MIDPCanvas canvas )
	{
		this.canvas = canvas;
	}

	/**
	 * This method is used to start the splat player in a new thread.
	 */
	
	public final void run()
	{
		// Runs on its own thread; a failure to start the sound is dropped here and never reaches
		// the game loop.
		try
		{
			canvas.getSplatPlayer().start();
		}
		catch( Exception e ){;}
	}
}
