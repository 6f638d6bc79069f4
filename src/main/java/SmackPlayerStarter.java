/**
 * This class is used to start the smack player in a separate thread.
 */

final class SmackPlayerStarter implements Runnable
{
	private final MIDPCanvas canvas;

	/**
	 * Constructor.
	 * 
	 * @param canvas The MIDPCanvas to be used to get the smack player from.
	 */
	
	SmackPlayerStarter( MIDPCanvas canvas )
	{
		this.canvas = canvas;
	}

	/**
	 * This method is used to start the smack player in a new thread.
	 */
	
	public final void run()
	{
		// Runs on its own thread; a failure to start the sound is dropped here and never reaches
		// the game loop.
		try
		{
			canvas.getSmackPlayer().start();
		}
		catch( Exception e ){;}
	}
 
}
