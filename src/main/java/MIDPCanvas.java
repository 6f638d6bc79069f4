import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * This class is the main canvas of the app.  It displays the title screen when the app starts up and then the animated
 * flies.
 */
public class MIDPCanvas extends GameCanvas implements Runnable
{
	private Midlet midlet = null;
	private Display display = null;
	private Thread thread = null;

	private int sleepMillis;
	private int phase; // controls which block is executed in run() method
	private boolean running;
	private boolean dragging;
	private boolean pressed;
	private boolean released;
  private Graphics canvasGraphics;
	private Graphics bufferGraphics;

  private int pressX, pressY, releaseY, touchX, touchY;

	private Image backBuffer;
	private Image splatImage, ssplatImage;
	private Player smackPlayer, splatPlayer;
	
	private Vector flies;
	
  private int lastKey;
	private Random random;
  
	/**
	 * true suppresses key events for game-action keys; other keys, such as the Back code, still
	 * reach keyReleased. The loop thread starts here, and its first 3500 ms sleep holds the splash
	 * before init() runs.
	 */
	public MIDPCanvas(Midlet midlet, Display display)
	{
		super(true);

		this.midlet = midlet;
		this.display = display;
		this.setFullScreenMode( true );
		this.canvasGraphics = getGraphics();
    
    phase = 0;
    running = true;
		released = false;
		pressed = false;
		dragging = false;
		
		sleepMillis = 3500;
		
		thread = new Thread( this );
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

  /*
 	 * Initilize the flies, sounds, and other things
 	 */
	
  public void init() throws IOException, MediaException
	{
		smackPlayer = Manager.createPlayer( this.getClass().getResourceAsStream("/audio/smack.wav"), "audio/x-wav" );
		smackPlayer.realize();
		smackPlayer.prefetch();

		splatPlayer = Manager.createPlayer( this.getClass().getResourceAsStream("/audio/splat.wav"), "audio/x-wav" );
		splatPlayer.realize();
		splatPlayer.prefetch();
			
    random = new Random();
    random.setSeed(System.currentTimeMillis());
    
    // Set up the flies.
    
    flies = new Vector(13);
    // The fly count comes from the Vector's initial capacity, 13, so changing that argument
    // changes the number of flies.
    for( int x=0; x< flies.capacity(); x++ )
    {
      // Bounds of screen size minus 50 keep each 50x50 frame on screen; starting positions fall in
      // x 100 to 199 and y 100 to 299.
      Fly fly = new Fly( Image.createImage("/images/fly03.png"  ),50, 50, 0, getWidth()-50, 0, getHeight()-50 );
      fly.setPosition( random.nextInt(100) + 100, random.nextInt(200) + 100 );
      // A centred reference pixel makes isHit and isNear measure from the middle of the fly.
      fly.defineReferencePixel( fly.getWidth()/2, fly.getHeight()/2 );
      fly.setFlying( true );
      flies.addElement( fly );
    }

		// The back buffer keeps the splats between frames; the flies are drawn over it each frame.
		backBuffer = Image.createImage( getWidth(), getHeight() );
		bufferGraphics = backBuffer.getGraphics();

		splatImage = Image.createImage( "/images/splat01.png" );
		ssplatImage = Image.createImage( "/images/ssplat01.png" );
	}
	
	/**
	 * This method clears the pointer state flags.
	 */
	
  public void callBack(String returnPoint)
	{
		dragging = false;
		released = false;
		pressed = false;
	}

	/**
	 * If the app is tabbed to, this method will be invoked.  If the loop was stopped, it will put the app into the running
	 * state again, as well as start a new thread.
	 */
	
  protected void showNotify()
	{
		// Restarts the loop in any phase once hideNotify or stop() has ended it; the new loop goes on
		// from the phase it was stopped in.
		if( !running )
		{
		  dragging = false;
			pressed = false;
			released = false;
			running = true;
			  
			thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	/**
	 * If the app is tabbed away from, this method will be invoked.  It will stop the running state, as well as set the thread's
	 * instance to null
	 */
	
  protected void hideNotify() 
	{
    stop();
	}

	/**
	 * This method stops the running of the animated flies and the thread's instance.  It also stops any sound that was playing.
	 */
	
  public void stop()
	{
		// The loop exits at its next check. The catch also absorbs calls made before init() has
		// created the players.
		running = false;   	
		thread = null;
    try
    {
    	smackPlayer.stop();
    	splatPlayer.stop();
    }
    catch( Exception e ) 
    {
    }
	}

  /**
   * This method has most of the core functionality.  It has a switch statement that controls the functionality of the app,
   * as well as the fly animations and the title screen.
   */
  
	public void run()
	{
		// Each pass runs one phase and then sleeps: 3500 ms after the splash, then 75 ms per game
		// frame. A loop that showNotify has replaced ends at its next check.
		while (running && thread == Thread.currentThread())
		{ 				
  	  	switch( phase )
  	  	{
  	  		case 0:
  	  		case 1:
  	    	{
  					//-- draw the init splash screen
  					
  	  			if(phase==0)
					{
						try
						{
	  	  			canvasGraphics.setColor( 255, 255, 255 );
						  canvasGraphics.fillRect( 0, 0, getWidth(), getHeight());
				      
					  	  Image titleImage = Image.createImage("/images/navigation/title.png");
					      canvasGraphics.drawImage( titleImage, getWidth()/2, 50, Graphics.HCENTER | Graphics.TOP );							
							
						  canvasGraphics.setColor( 0,0,0 );
							Font fnt = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ); 
							canvasGraphics.setFont( fnt );
							
							int midX = getWidth()/2;
							int ty = 50 + 30 + titleImage.getHeight();
							canvasGraphics.drawString("Phone's Back Button = Exit", midX, ty, Graphics.HCENTER | Graphics.TOP);
							ty+=fnt.getHeight()+fnt.getHeight();
							canvasGraphics.drawString("Version 1.1", midX, ty, Graphics.HCENTER | Graphics.TOP);
							ty+=fnt.getHeight();
							canvasGraphics.drawString("Pocket Critter Games", midX, ty, Graphics.HCENTER | Graphics.TOP);
							ty+=fnt.getHeight();
							canvasGraphics.drawString("Copyright 2009", midX, ty, Graphics.HCENTER | Graphics.TOP);
							ty+=fnt.getHeight();
							canvasGraphics.drawString("All Rights Reserved.", midX, ty, Graphics.HCENTER | Graphics.TOP);							
							ty+=45;
				
				    	Image bannerLogo = Image.createImage("/images/navigation/banner_logo.png");
				    	canvasGraphics.drawImage( bannerLogo, getWidth()/2, ty, Graphics.HCENTER | Graphics.VCENTER);
				    	
	    		    flushGraphics(0,0,getWidth(),getHeight());
						}
						catch (Exception e) { ; }
						phase=1;
						break;
					}
					if(phase==1)
					{
						try
						{
							init();
						}
						catch (Exception e) 
  			    { 							
    						e.printStackTrace();
    						// Without the flies there is no game: the loop stops, and showNotify tries again.
    						stop();
    						return;
  			    }
				    flushGraphics();
				    
						// 75 ms per pass gives at most about 13 frames per second.
						sleepMillis = 75;
		  	  	phase = 2;
		  	  	break;
					}
  	  			
		  	  	break;
  	    }
  	  	case 2:
  	  	{
	  	  	// lastKey is set by keyReleased; -8 is treated here as the Back key and exits the app.
	  	  	if( lastKey == -8 ) // The Back button on the phone
	  	  	{
	  	  		lastKey = 0;

		  	  	try
						{
		  	  		smackPlayer.stop();
		  	  		splatPlayer.stop();
						}
					  catch( Exception e ) {;}
		  	  	running = false;
		  	  	thread = null;
		  	  	midlet.exitApp();
	  	  		break;
	  	  	}
	  	  	else if( released )
	  			{
	  				// if the screen is dragged vertically for more than 300 pixels, then erase the entire screen
	  				if( Math.abs( pressY -releaseY ) > 300 )
	  				{
	  					// A vertical swipe of more than 300 pixels between press and release wipes
	  					// all splats. released stays set until the next pointer event, so this
	  					// repeats each frame.
	  					bufferGraphics.setColor( 255,255,255 );
	  					bufferGraphics.fillRect( 0, 0, getWidth(), getHeight() );
	  				}
	  			} 
	  	  	else if( pressed )
	  			{
	  				// pressed stays set until a release or drag, so this hit test repeats on every
	  				// frame while the pointer is held.
	  				boolean addAFly = false;
		  	  	for( int x=0; x< flies.size(); x++ )
		        {
		        	Fly fly = (Fly) flies.elementAt(x);

		        	// Flying flies get half-extents of 30 (59 px) instead of 25 (49 px).
		        	int width = 25;
		        	int height = 25;
		        	
		        	if ( fly.isFlying() )
		        	{
		        		// make the flying target a bit bigger.
		        		
		        		width = 30;
		        		height = 30;
		        	}
		        	
		        	if ( fly.isHit( pressX, pressY, width,height ) )
		        	{            		
		        		if ( fly.isFlying() )
		        		{
		        			bufferGraphics.drawImage( ssplatImage, pressX, pressY,Graphics.HCENTER | Graphics.VCENTER );
		        			try
		        			{
			        			// Loads a random variant 1 to 3 for the next splat; the current
			        			// one is already drawn.
			        			ssplatImage = Image.createImage( "/images/ssplat0"+(random.nextInt(3)+1)+".png" );
		        			}
		        			catch( Exception e ){;}
		        		}
		        		else
		        		{
		        			bufferGraphics.drawImage( splatImage, fly.getRefPixelX(), fly.getRefPixelY(), Graphics.HCENTER | Graphics.VCENTER );
		        			try
		        			{
			            splatImage = Image.createImage( "/images/splat0"+(random.nextInt(3)+1)+".png" );
		        			}
		        			catch( Exception e ){;}
		        		}
		        		
		        		// take out a fly a add a new fly
		        		
		        		flies.removeElementAt( x );
		            // The removal above shifts later flies down, so the one after the hit fly is
		            // skipped this pass. The replacement is appended and visited later in the same
		            // loop.
		            try
		            {
			            Fly newFly = new Fly( Image.createImage("/images/fly03.png"  ),50, 50, 0, getWidth()-50, 0, getHeight()-50 );
			            newFly.setPosition( random.nextInt(100) + 100, random.nextInt(200) + 100 );
			            // Uses the removed fly's size, which has the same 50x50 frame, to centre
			            // the reference pixel.
			            newFly.defineReferencePixel( fly.getWidth()/2, fly.getHeight()/2 );
			            newFly.setFlying( true );
		            	
			            flies.addElement( newFly );
		            }
		            catch ( Exception e )
		            {
		            }
		            
		        		addAFly = true;

	        			// Each hit fly starts its own sound thread, so Player.start() does not
	        			// hold up the frame loop.
	        			new Thread( new SplatPlayerStarter( this ) ).start();
		        	}
		        	// Any press launches every landed fly, whether it was hit or not.
		        	if ( ! fly.isFlying() )
		        	{
		        		fly.setFlying( true );
		        	}
		        }
		        if ( ! addAFly )
		        {
	        		// A press that hits nothing plays the smack sound instead.
	        		new Thread( new SmackPlayerStarter( this ) ).start();
		        }
	  			}
	  			else if( dragging )
	  			{
	  				for( int x=0; x< flies.size(); x++ )
			        {
			        	Fly fly = (Fly) flies.elementAt(x);
			        	// Dragging launches landed flies within 30 pixels of the pointer.
			        	if ( fly.isVisible() && !fly.isFlying() && fly.isNear( touchX, touchY ) )
			        	{
			          	fly.setFlying( true );
			        	}
			        }
	  			}
	
		  	  // Drawing the back buffer first erases the previous frame's flies and leaves the
		  	  // splats.
		  	  canvasGraphics.drawImage( backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP  );
		  	  
		  	  for( int x=0; x< flies.size(); x++ )
		      {
		      	Fly fly = (Fly) flies.elementAt(x);
		      	
		      	if ( fly.isVisible() )
		      	{
		      		fly.animate();
		      		fly.paint( canvasGraphics );
		      	}
		        // animate() has already clamped one axis, so this is true only when a fly crossed
		        // two edges in one frame.
		        if ( fly.isVisible() && fly.isFlying() && fly.hitBounds() )
		        {
		        	display.vibrate( 100 );            		
		        }
		      }
		  	  
		      flushGraphics();
		      
	  	  	break;
  	  	} 
    	} 
  	  try
      {
  	  	Thread.sleep(sleepMillis);
    	}
    	catch (InterruptedException ie) 
  		{
    		ie.printStackTrace();
    	}
  	}
	}

	protected void keyReleased(int keyCode)
	{
		lastKey = keyCode;
	}

  /**
   * Each pointer handler sets exactly one of the three flags, so run() acts only on the latest
   * gesture.
   */
  protected void pointerDragged(int x, int y)
  {
  	touchX = x;
  	touchY = y;
  	dragging = true;
   	pressed = false;
   	released = false;
  }
	 
  protected void pointerPressed(int x, int y)
  {
    pressX = x;
    pressY = y;
    touchX = x;
    touchY = y;
    pressed =true;
    released = false;
    dragging = false;
  }
  
	protected void pointerReleased(int x, int y)
	{
		releaseY = y;
		released = true;
		pressed = false;
		dragging = false;
	}	

	/**
	 * Accessors used by the sound starter threads.
	 */
	Player getSplatPlayer()
	{
		return splatPlayer;
	}

	Player getSmackPlayer()
	{
		return smackPlayer;
	}
	
}
