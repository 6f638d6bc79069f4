/*
 * Each test boots MicroEmulator headless through start, looks up the canvas, and tears the MIDlet
 * down in exit, which stops the game loop and joins its threads before and after exitApp. Private
 * canvas state (phase, flies, backBuffer) is read by reflection. Frames are taken by painting the
 * canvas into an offscreen image, and the bounding box of a placeholder colour locates what was
 * drawn. Waits poll a condition under the shared ten-second bound, and most tests first pick a fly
 * whose neighbours cannot interfere before pressing, dragging or releasing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as MicroEmulator runs it: each test starts the MIDlet headless, feeds its canvas
 * pointer and key events, and reads back the frame it paints and the back buffer of splats.
 */
public class GameTest
{
	// The colours of the placeholder art under src/main/resources.
	static final int FLY = 0xff202020, SPLAT = 0xffc80000, SSPLAT = 0xff00a000;
	static final int TITLE = 0xff0040c0, BANNER = 0xffe08000, TEXT = 0xff000000;
	/**
	 * Milliseconds; the same bound serves as the polling deadline in waitFor and as the join
	 * timeout in joinLoops.
	 */
	static final long BOUND = 10000;

	private Midlet midlet;
	private MIDPCanvas canvas;

	/**
	 * Polls every 20 ms and fails the test once the deadline passes; a condition already true
	 * returns at once, and exceptions from the condition propagate.
	 */
	static void waitFor( String what, Callable<Boolean> condition ) throws Exception
	{
		long end = System.currentTimeMillis() + BOUND;
		while ( !condition.call() )
		{
			assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
			Thread.sleep( 20 );
		}
	}

	static Midlet start() throws Exception
	{
		// The arguments ask for a resizable 360x640 device, the screen that the fly bounds of
		// 0..310 and 0..590 with 50 px frames fill exactly.
		Headless.main( new String[] { "--usesystemclassloader", "--resizableDevice", "360", "640", "Midlet" } );
		final Midlet midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		// Callers cast the current displayable to MIDPCanvas, so start returns only once it is
		// one.
		waitFor( "the canvas", () -> Display.getDisplay( midlet ).getCurrent() instanceof MIDPCanvas );
		return midlet;
	}

	/**
	 * Exits the MIDlet if it still runs, and waits for every game loop to end. The loop is stopped
	 * first: a loop that is flushing a frame when the MIDlet is destroyed waits for ever for a
	 * repaint that MicroEmulator no longer serves.
	 */
	static void exit( Midlet midlet ) throws Exception
	{
		// Skipped when the MIDlet has already gone, as after the back key, so exitApp is not
		// called twice.
		if ( MIDletBridge.getCurrentMIDlet() == midlet )
		{
			( (MIDPCanvas) Display.getDisplay( midlet ).getCurrent() ).stop();
			joinLoops();
			midlet.exitApp();
		}
		// Catches loops that end only after exitApp, or that were still ending when the MIDlet had
		// already exited.
		joinLoops();
	}

	/**
	 * Game loops are found by their stack, as any thread running MIDPCanvas.run.
	 */
	static Vector loops()
	{
		Vector loops = new Vector();
		for ( Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet() )
		{
			for ( StackTraceElement element : entry.getValue() )
			{
				if ( element.getClassName().equals( "MIDPCanvas" ) && element.getMethodName().equals( "run" ) )
				{
					loops.addElement( entry.getKey() );
				}
			}
		}
		return loops;
	}

	static void joinLoops() throws Exception
	{
		for ( Object loop : loops() )
		{
			( (Thread) loop ).join( BOUND );
			// join gives up after the bound without failing, so a loop that is still alive is
			// reported here.
			assertFalse( "the loop still runs", ( (Thread) loop ).isAlive() );
		}
	}

	@Before
	public void startGame() throws Exception
	{
		midlet = start();
		canvas = (MIDPCanvas) Display.getDisplay( midlet ).getCurrent();
	}

	@After
	public void exitGame() throws Exception
	{
		exit( midlet );
	}

	private Object field( String name ) throws Exception
	{
		// The canvas fields are private, so setAccessible is needed before get.
		Field field = MIDPCanvas.class.getDeclaredField( name );
		field.setAccessible( true );
		return field.get( canvas );
	}

	private Vector flies() throws Exception
	{
		// equals on the boxed field compares with the Integer 2, so flies is read only once phase
		// holds that int.
		waitFor( "the flies", () -> field( "phase" ).equals( 2 ) );
		return (Vector) field( "flies" );
	}

	private int[] pixels( Image image )
	{
		int[] rgb = new int[ image.getWidth() * image.getHeight() ];
		// Rows are packed with a scan length equal to the width, the layout that box relies on.
		image.getRGB( rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
		return rgb;
	}

	private int[] frame()
	{
		// Painting on the test thread into an image of the canvas size gives a frame without
		// reading the emulator's screen.
		Image image = Image.createImage( canvas.getWidth(), canvas.getHeight() );
		canvas.paint( image.getGraphics() );
		return pixels( image );
	}

	private int[] splats() throws Exception
	{
		return pixels( (Image) field( "backBuffer" ) );
	}

	/**
	 * The box { left, top, right, bottom } that holds every pixel of the colour, or null.
	 */
	private int[] box( int[] rgb, int colour )
	{
		int[] box = null;
		for ( int i = 0; i < rgb.length; i++ )
		{
			if ( rgb[i] == colour )
			{
				// rgb must be canvas-sized; with width 360, index 725 gives x 5, y 2.
				int x = i % canvas.getWidth(), y = i / canvas.getWidth();
				if ( box == null )
				{
					box = new int[] { x, y, x + 1, y + 1 };
				}
				// Right and bottom are exclusive, so one pixel at (5, 2) gives { 5, 2, 6, 3 }.
				box = new int[] { Math.min( box[0], x ), Math.min( box[1], y ), Math.max( box[2], x + 1 ), Math.max( box[3], y + 1 ) };
			}
		}
		return box;
	}

	private void waitFrames( int count ) throws Exception
	{
		for ( int i = 0; i < count; i++ )
		{
			final int[] before = frame();
			// A scene that never changes makes this time out, so callers use it only while
			// something is moving.
			waitFor( "a new frame", () -> !Arrays.equals( before, frame() ) );
		}
	}

	private int flying( Vector flies )
	{
		int flying = 0;
		for ( int i = 0; i < flies.size(); i++ )
		{
			flying += ( (Fly) flies.elementAt( i ) ).isFlying() ? 1 : 0;
		}
		return flying;
	}

	private void waitLanded() throws Exception
	{
		final Vector flies = flies();
		waitFor( "all flies to land", () -> flying( flies ) == 0 );
	}

	/**
	 * Collects the events that a player reports.
	 */
	private Vector listen( Player player )
	{
		final Vector events = new Vector();
		player.addPlayerListener( new PlayerListener()
		{
			public void playerUpdate( Player player, String event, Object data )
			{
				// Events arrive on the player's thread; Vector's methods are synchronized, so
				// waitFor can read it from the test thread.
				events.addElement( event );
			}
		} );
		return events;
	}

	/**
	 * Once all have landed, presses 20 px right of and below the centre of a landed fly that no
	 * other fly covers there, and waits for the fly to be swatted.
	 */
	private int[] swatLandedFly() throws Exception
	{
		waitLanded();
		final Vector flies = flies();
		for ( int i = 0; i < flies.size(); i++ )
		{
			final Fly fly = (Fly) flies.elementAt( i );
			// 20 px on each axis is within the 24 px that isHit accepts around this fly's centre,
			// so the press still hits it.
			int x = fly.getRefPixelX() + 20, y = fly.getRefPixelY() + 20;
			// The 60 px splat must fit on the screen.
			boolean alone = x >= 50 && y >= 50 && x <= 330 && y <= 610;
			for ( int j = 0; j < flies.size(); j++ )
			{
				// Another fly hit at the same point could take the swat, so such points are passed
				// over.
				alone &= j == i || !( (Fly) flies.elementAt( j ) ).isHit( x, y, 25, 25 );
			}
			if ( alone )
			{
				canvas.pointerPressed( x, y );
				waitFor( "the swat", () -> !flies.contains( fly ) );
				canvas.pointerReleased( x, y );
				// Holds the fly's centre followed by the press point.
				return new int[] { fly.getRefPixelX(), fly.getRefPixelY(), x, y };
			}
		}
		fail( "no landed fly stands alone" );
		return null;
	}

	@Test
	public void startShowsTheTitleScreenThenTheFlies() throws Exception
	{
		// The banner is drawn last.
		waitFor( "the title screen", () -> box( frame(), BANNER ) != null );
		// Taken after the banner is first seen, so the 3000 ms check is a lower bound on how long
		// the title stays up.
		long shown = System.currentTimeMillis();
		int[] title = frame();
		assertArrayEquals( new int[] { 60, 50, 300, 130 }, box( title, TITLE ) );
		int[] banner = box( title, BANNER );
		assertEquals( 80, banner[0] );
		assertEquals( 280, banner[2] );
		int[] text = box( title, TEXT );
		// The text lies between row 160 and the top of the banner.
		assertTrue( text[1] >= 160 && text[3] <= banner[1] );

		waitFor( "the flies", () ->
		{
			int[] game = frame();
			return box( game, TITLE ) == null && box( game, FLY ) != null;
		} );
		assertTrue( System.currentTimeMillis() - shown >= 3000 );
	}

	@Test
	public void fliesFlyThenLandWithinTheScreen() throws Exception
	{
		Vector flies = flies();
		assertEquals( 13, flies.size() );
		assertEquals( 13, flying( flies ) );
		// Lets the flight get under way before stillness is tested.
		waitFrames( 2 );

		// Landed flies keep still, so the frame stops changing.
		final int[][] last = { frame() };
		// Two samples 300 ms apart must match, so a pause of one frame does not count as landing.
		waitFor( "the flies to land", () ->
		{
			Thread.sleep( 300 );
			int[] now = frame();
			boolean still = Arrays.equals( last[0], now );
			last[0] = now;
			return still;
		} );
		for ( int i = 0; i < flies.size(); i++ )
		{
			Fly fly = (Fly) flies.elementAt( i );
			assertFalse( fly.isFlying() );
			assertTrue( fly.getX() >= 0 && fly.getX() <= 310 && fly.getY() >= 0 && fly.getY() <= 590 );
		}
	}

	@Test
	public void aPressOnALandedFlySplatsItAtItsCentreWithTheSplatSound() throws Exception
	{
		flies();
		// Listening before the swat means the end-of-media event cannot be missed.
		Vector sounds = listen( canvas.getSplatPlayer() );
		int[] swat = swatLandedFly();
		assertArrayEquals( new int[] { swat[0] - 30, swat[1] - 30, swat[0] + 30, swat[1] + 30 }, box( splats(), SPLAT ) );
		// The swatted fly has left the vector, yet the count is 13 again, so a fly has taken its
		// place.
		assertEquals( 13, flies().size() );
		waitFor( "the splat sound", () -> sounds.contains( PlayerListener.END_OF_MEDIA ) );
	}

	@Test
	public void aPressOnAFlyingFlySplatsAtThePressPoint() throws Exception
	{
		// A fly moves at most 25 px between the read and the press, so 4 px off its centre it is
		// still inside the 30 px of a flying target.
		Fly fly = (Fly) flies().elementAt( 0 );
		int x = fly.getRefPixelX() + 4, y = fly.getRefPixelY() + 4;
		canvas.pointerPressed( x, y );
		waitFor( "the small splat", () -> box( splats(), SSPLAT ) != null );
		canvas.pointerReleased( x, y );
		// The small splat is 30 px square and centred on the press point, not on the fly.
		assertArrayEquals( new int[] { x - 15, y - 15, x + 15, y + 15 }, box( splats(), SSPLAT ) );
		assertNull( box( splats(), SPLAT ) );
	}

	@Test
	public void aMissPlaysTheSmackSoundAndSetsTheFliesFlying() throws Exception
	{
		waitLanded();
		final Vector flies = flies();
		Vector sounds = listen( canvas.getSmackPlayer() );
		// Scans a 10 px grid from (5, 5) for a point that no fly's hit area covers.
		for ( int y = 5; y < 640; y += 10 )
		{
			for ( int x = 5; x < 360; x += 10 )
			{
				boolean empty = true;
				for ( int i = 0; i < flies.size(); i++ )
				{
					empty &= !( (Fly) flies.elementAt( i ) ).isHit( x, y, 25, 25 );
				}
				if ( empty )
				{
					canvas.pointerPressed( x, y );
					waitFor( "the flies to fly", () -> flying( flies ) == flies.size() );
					canvas.pointerReleased( x, y );
					waitFor( "the smack sound", () -> sounds.contains( PlayerListener.END_OF_MEDIA ) );
					return;
				}
			}
		}
		fail( "no empty place" );
	}

	@Test
	public void aDragSetsOnlyTheNearLandedFliesFlying() throws Exception
	{
		waitLanded();
		Vector flies = flies();
		for ( int i = 0; i < flies.size(); i++ )
		{
			final Fly near = (Fly) flies.elementAt( i );
			// isNear accepts up to 29 px on each axis, so a point near no other fly moves only
			// this one.
			int x = near.getRefPixelX(), y = near.getRefPixelY();
			boolean alone = true;
			for ( int j = 0; j < flies.size(); j++ )
			{
				alone &= j == i || !( (Fly) flies.elementAt( j ) ).isNear( x, y );
			}
			if ( alone )
			{
				// The next fly, wrapping at the end, serves as the one that must stay still.
				Fly far = (Fly) flies.elementAt( ( i + 1 ) % flies.size() );
				int farX = far.getX(), farY = far.getY();
				canvas.pointerDragged( x, y );
				waitFor( "the near fly to fly", () -> near.isFlying() );
				// Gives the loop frames in which a far fly wrongly set flying would have moved.
				waitFrames( 2 );
				assertFalse( far.isFlying() );
				assertEquals( farX, far.getX() );
				assertEquals( farY, far.getY() );
				return;
			}
		}
		fail( "no landed fly stands alone" );
	}

	@Test
	public void aSwipeOfOver300PixelsWipesTheSplats() throws Exception
	{
		int[] swat = swatLandedFly();
		// Both releases are measured from the press point; a distance of 300 px leaves the splats
		// in place.
		canvas.pointerReleased( swat[2], swat[3] + 300 );
		waitFrames( 3 );
		assertNotNull( box( splats(), SPLAT ) );
		// 301 px away the swipe wipes them.
		canvas.pointerReleased( swat[2], swat[3] - 301 );
		waitFor( "the wipe", () -> box( splats(), SPLAT ) == null );
	}

	@Test
	public void theBackKeyExitsTheMidlet() throws Exception
	{
		flies();
		// Releasing key code -8 ends the MIDlet; joinLoops then checks that the loop ended with
		// it.
		canvas.keyReleased( -8 );
		waitFor( "the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet );
		joinLoops();
	}

	@Test
	public void hideNotifyStopsTheLoopAndShowNotifyStartsIt() throws Exception
	{
		// Hidden and shown again within the splash's sleep, the game still starts, on one loop.
		canvas.hideNotify();
		canvas.showNotify();
		// A hide and show this close together must still leave exactly one loop thread.
		waitFor( "one loop", () -> loops().size() == 1 );
		flies();
		canvas.hideNotify();
		joinLoops();
		// Once stopped, the loop no longer draws, so this frame is the baseline that moving flies
		// change after showNotify.
		int[] stopped = frame();
		canvas.showNotify();
		waitFor( "the loop to draw", () -> !Arrays.equals( stopped, frame() ) );
	}
}
