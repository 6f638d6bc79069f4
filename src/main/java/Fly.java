/*
 * A sprite that wanders inside a rectangle (minX..maxX, minY..maxY, checked against its top-left
 * corner) while flying, and sits still otherwise. setFlying starts a flight and animate moves it
 * once per call. pickNewDirection picks one of eight headings, and each heading sets the rotation,
 * frame sequence and unit steps dirX/dirY. A flight ends on its own when flightTimer runs out, and
 * the sprite goes back to the resting frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Fly extends Sprite
{
	private final int [] UPFLAP_SEQ = { 0 }; 
	private final int [] FLAP_SEQ = { 1, 2 }; 				// fly flap frames
	private final int [] GLIDE_SEQ = { 3 }; 				// fly glide frames
	private final int [] GLIDE2_SEQ = { 4, 5 }; 	// fly glide 2 frames
	
	private boolean flying;
	
	private int speed;
	private int dirX;
	private int dirY;
	/**
	 * Loses speed (25) on each animate call while flying.
	 */
	private int flightTimer; // how long is the fly flying
	/**
	 * Goes up by 10 on each flying animate call, so a multiple of 50 comes every fifth call.
	 */
	private int moveCounter;
	private int heading;  // index (0-7) into eight possible flying directions.
	
	private int minX, minY, maxX, maxY;
	private Random random;
	
	public Fly (Image image, int frameWidth, int frameHeight, int minX, int maxX, int minY, int maxY )
	{
		super ( image , frameWidth, frameHeight);
		setFrameSequence( UPFLAP_SEQ );
		
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		
		flying = false;
		speed = 25;
		dirY = -1;
		dirX = -1;
		
		flightTimer = 400;
		moveCounter = 0;
		heading=0;
	  this.random = new Random();
	  random.setSeed( System.currentTimeMillis() );
	}
	
	public void setFlying( boolean flying )
	{
		this.flying = flying;
	  // The flight budget is 950..1599, so 38 to 63 calls at speed 25 (950 / 25 = 38).
	  flightTimer = random.nextInt(650) + 950;
	  moveCounter = 0;
	  // This runs even when flying is false, so the frame sequence still changes to a flap or
	  // glide.
	  pickNewDirection();
	}
	
	public boolean isFlying()
	{
		return flying;
	}
	
	public void animate()
	{
		if ( flying )
		{
			// A diagonal heading moves 25 px on both axes in one call.
			move(dirX * speed, dirY * speed );
			
			// Only the first broken edge is clamped per call, and hitting any edge also turns the
			// fly.
			if ( getX() < minX )
			{
				setPosition( minX, getY());
				pickNewDirection();
			}
			else if ( getX() > maxX )
			{
				setPosition(maxX, getY());
				pickNewDirection();
			}
			else if ( getY() < minY )
			{
				setPosition( getX(), minY );
				pickNewDirection();
			}
			else if ( getY() > maxY )
			{
				setPosition(getX(), maxY);
				pickNewDirection();
			}
			    
			flightTimer = flightTimer - speed; 
			if( flightTimer <= 0 )
		    { 
		        flightTimer = 400;
		        flying = false;
		        moveCounter = 0;
		        setFrameSequence( UPFLAP_SEQ );
		    }
			moveCounter += 10;
			// The change happens on every fifth call, for 74 of the 100 values from nextInt(100).
			if ( (moveCounter % 50) == 0 )
			{
				if ( random.nextInt( 100 ) > 25 )
				{
					pickNewDirection();
				}
			}
		}
		// Frames still advance when not flying, which keeps the single resting frame.
		nextFrame();
	}
	
	public boolean hitBounds()
	{ 
		if ( getX() < minX || getX() > maxX || getY() < minY || getY() > maxY )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isNear( int x, int y )
	{
		// The bounds are strict, so a point counts only within 29 px of the reference pixel on
		// each axis.
		if ( x > this.getRefPixelX()-30 && x < this.getRefPixelX()+30 && y > this.getRefPixelY()-30 && y < this.getRefPixelY()+30 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isHit( int x, int y, int width, int height )
	{
		
		// width and height are half-sizes around the reference pixel, so 30 accepts offsets of
		// -29..29.
		if ( x > this.getRefPixelX()-width && x < this.getRefPixelX()+width && y > this.getRefPixelY()-height && y < this.getRefPixelY()+height )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private void pickNewDirection()
	{
		int oldHeading = heading;
		
		heading = random.nextInt(8);

		if ( oldHeading == heading )
		{
			// 7 is odd, so 7 - oldHeading never equals oldHeading. For example, 3 becomes 4, so
			// the heading always changes.
			heading = 7 - oldHeading;
		}

		switch ( heading )
		{
			case 0: // flap nw
			{
				setTransform(TRANS_NONE);
				setFrameSequence( FLAP_SEQ );
				//nw
				dirY = -1;
				dirX = -1;
				break;
			}
			case 1: // glide. n
			{
				setTransform(TRANS_NONE);
				setFrameSequence( GLIDE2_SEQ );

				// n
				dirY = -1;
				dirX = 0;
				break;
			}
			case 2:
			{   
				setTransform(TRANS_ROT90);
				setFrameSequence( FLAP_SEQ );
				// ne
				dirY = -1;
				dirX = 1;   
				break;
			}
			case 3:
			{   
				setTransform(TRANS_ROT90 );
				setFrameSequence( GLIDE2_SEQ );

				// e
				dirY = 0;
				dirX = 1; 
				break;
			}
			case 4:
			{  
				setTransform(TRANS_ROT270);

				// w
				dirY = 0;
				dirX = -1;
								
				setFrameSequence( GLIDE2_SEQ );
				break;
			} 
			case 5:
			{  
				setTransform(TRANS_ROT270);

				// sw
				dirY = 1;
				dirX = -1;
				setFrameSequence( FLAP_SEQ );
				break;
			} 
			case 6:
			{  
				setTransform(TRANS_ROT180);
				setFrameSequence( GLIDE2_SEQ );

				// s
				dirY = 1;
				dirX = 0;

				break;
			} 
			case 7:
			{
				setTransform(TRANS_ROT180);
				setFrameSequence( FLAP_SEQ );

				// se
				dirY = 1;
				dirX = 1;
				break;
			}

		}
	}
}
