import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a fly that swatting, scaring and landing rest on, on a fly bounded as MIDPCanvas
 * bounds it on the 360x640 screen.
 */
public class FlyTest
{
	private static Midlet midlet;

	// Images need MicroEmulator's device, which starting the game sets up.
	@BeforeClass
	public static void startHost() throws Exception
	{
		midlet = GameTest.start();
	}

	@AfterClass
	public static void stopHost() throws Exception
	{
		GameTest.exit( midlet );
	}

	private Fly fly( int x, int y )
	{
		// Six 50 px frames in a 300 px strip; 310 and 590 are 360 - 50 and 640 - 50, the screen
		// less one fly.
		Fly fly = new Fly( Image.createImage( 300, 50 ), 50, 50, 0, 310, 0, 590 );
		// With the reference pixel at the centre, a fly set at (100, 200) is aimed at (125, 225).
		fly.defineReferencePixel( 25, 25 );
		fly.setPosition( x, y );
		return fly;
	}

	@Test
	public void hitAndNearExcludeTheirEdges()
	{
		Fly fly = fly( 100, 200 );
		// A hit reaches 24 px from the centre on each axis but not 25; near reaches 29 but not 30.
		assertTrue( fly.isHit( 125 - 24, 225 + 24, 25, 25 ) );
		assertFalse( fly.isHit( 125 - 25, 225, 25, 25 ) );
		assertFalse( fly.isHit( 125, 225 + 25, 25, 25 ) );
		assertTrue( fly.isNear( 125 + 29, 225 - 29 ) );
		assertFalse( fly.isNear( 125 + 30, 225 ) );
		assertFalse( fly.isNear( 125, 225 - 30 ) );
	}

	@Test
	public void animateClampsOneAxisAFrameAndHitBoundsTellsOfTwoEdges()
	{
		Fly fly = fly( 10, 10 );
		boolean twoEdges = false;
		// Each try restarts at (10, 10), and 200 tries give the north-west heading room to come
		// up.
		for ( int i = 0; i < 200; i++ )
		{
			fly.setPosition( 10, 10 );
			fly.setFlying( true );
			fly.animate();
			if ( fly.hitBounds() )
			{
				// North-west crosses both edges: x is clamped and y stays out for a frame.
				twoEdges = true;
				// The y of -15 is 10 less a 25 px step.
				assertEquals( 0, fly.getX() );
				assertEquals( -15, fly.getY() );
			}
			else
			{
				assertTrue( fly.getX() >= 0 && fly.getX() <= 310 && fly.getY() >= 0 && fly.getY() <= 590 );
			}
		}
		assertTrue( twoEdges );
	}

	@Test
	public void setFlyingRestartsAFlightThatEndsLandedOnFrameZero()
	{
		Fly fly = fly( 130, 270 );
		fly.setFlying( true );
		for ( int i = 0; i < 30; i++ )
		{
			fly.animate();
		}
		// Set again after 30 frames, the flight counts from its start, so at least 38 more frames
		// follow.
		fly.setFlying( true );
		int frames = 0;
		while ( fly.isFlying() )
		{
			fly.animate();
			frames++;
			assertTrue( frames <= 64 );
		}
		assertTrue( frames >= 38 );
		assertEquals( 1, fly.getFrameSequenceLength() );
		assertEquals( 0, fly.getFrame() );
	}
}
