import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This class is the main midlet and controls various functions of the application such as starting, pausing, and quitting
 * the application.
 */
public class Midlet extends MIDlet
{
	private Display display;
	private MIDPCanvas canvas;
  
  public Midlet()
	{
  	display = Display.getDisplay(this);
  	canvas = null;
	}

  public void startApp()
	{
  	try
  	{ 	
  		// The canvas and its loop thread are created once. Later calls show it again, and
  		// showNotify restarts the loop.
  		if ( canvas == null )
	  	{
				this.canvas = new MIDPCanvas( this, display );
			  display.setCurrent(canvas);
			}
  		else
  		{
  			display.setCurrent( canvas );
  		}

		} 
  	catch(Exception e)
  	{
  		System.out.println ( "error: " + e );
		}
	}
	
	public void pauseApp()
	{
		canvas.stop();
	}	

	public void destroyApp(boolean unconditional)
	{
		canvas.stop();
	}
	  	
	/**
	 * notifyDestroyed() does not call destroyApp(), so it is called first to stop the loop and
	 * sounds.
	 */
	public void exitApp()
	{
		this.destroyApp( false );
	  notifyDestroyed();
	}  

}
