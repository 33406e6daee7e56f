/*
 * Tests the game one step at a time. setUp builds the panel on the event thread, and each test
 * then calls run() for each step, keyPressed for each key, and paint into off-screen images. The
 * array fields are the panel's own arrays, read once by reflection, so writing their elements
 * changes the live game. Tests place the ship and objects, step, and then check fields, pixel
 * colours, or the strings paint() draws.
 */
package ca.belredex.jeff.spacetag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDate;

import javax.swing.DebugGraphics;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the game step by step: the panel is built as launch() builds it, but run() is called
 * here instead of by start(). Steps, keys and paints run on the event thread, as paints do.
 */
public class SpaceTagJobsTest {

	/**
	 * Like Runnable, but run() may throw checked exceptions, so reflection calls can go through
	 * edt() unwrapped.
	 */
	private interface Action {
		void run() throws Exception;
	}

	private JFrame frame;
	private SpaceTagApp app;
	/**
	 * The arrays are indexed by object number. In these tests 1 is a planet, 2 a station, 7 to 9
	 * are hunters, 36 is the ship's torpedo and 37 to 39 are monster torpedoes.
	 */
	private double[] X, Y, VX, VY;
	private int[] RAD;
	private boolean[] exists;
	private long[] TTIMELEFT, FROZENTIME;

	@Before
	public void setUp() throws Exception {
		// The arrays are read only after invokeAndWait returns, so they are the ones the panel
		// holds once init() has finished.
		edt(() -> {
			app = new SpaceTagApp();
			frame = new JFrame("Space Tag");
			frame.setPreferredSize(new Dimension(800, 650));
			frame.getContentPane().add(app);
			// Tests never send keys through the frame; they call keyPressed directly, so focus
			// plays no part.
			frame.addKeyListener(app);
			frame.pack();
			frame.setVisible(true);
			app.init();
		});
		X = (double[]) get("OBJECTX");
		Y = (double[]) get("OBJECTY");
		VX = (double[]) get("OBJECTVELX");
		VY = (double[]) get("OBJECTVELY");
		RAD = (int[]) get("OBJECTRAD");
		exists = (boolean[]) get("exists");
		TTIMELEFT = (long[]) get("TTIMELEFT");
		FROZENTIME = (long[]) get("FROZENTIME");
		// Park the hunters far off, hold the monsters' torpedoes and hide the first monster, so
		// that nothing random takes part; start the step clock now.
		for (int obj = 7; obj < 10; obj++) {
			// The chained assignment puts hunter obj at (1e6·obj, 1e6·obj), for example 7e6 for
			// hunter 7. The tests later return hunter 7 to that same spot.
			X[obj] = Y[obj] = 1e6 * obj;
			VX[obj] = VY[obj] = 0;
			FROZENTIME[obj] = Long.MAX_VALUE / 2;
		}
		for (int obj = 37; obj < 40; obj++) {
			exists[obj] = false;
			TTIMELEFT[obj] = Long.MAX_VALUE / 2;
		}
		exists[40] = false;
		set("movetime", System.currentTimeMillis());
	}

	@After
	public void tearDown() throws Exception {
		edt(() -> frame.dispose());
	}

	/**
	 * invokeAndWait blocks until the action has run, so state read after edt() returns includes
	 * its effects. A checked exception caught on the event thread is kept in a one-element array,
	 * because a lambda cannot assign a local, and is rethrown here so the test fails with it.
	 */
	private void edt(Action action) throws Exception {
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	private Object get(String name) throws Exception {
		return SpaceTagAppTest.get(app, name);
	}

	private void set(String name, Object value) throws Exception {
		SpaceTagAppTest.set(app, name, value);
	}

	/**
	 * Widens any boxed number, so int fields such as score and double fields such as fuel compare
	 * alike. Checks like assertEquals(2, get("direction")) instead need the field to box as
	 * Integer.
	 */
	private double num(String name) throws Exception {
		return ((Number) get(name)).doubleValue();
	}

	private boolean flag(String name) throws Exception {
		return (boolean) get(name);
	}

	/**
	 * One step is one run() on the event thread, the same thread that handles keys and paints.
	 */
	private void step(int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			edt(app::run);
		}
	}

	/**
	 * The key code is VK_UNDEFINED, so the game sees only the typed character.
	 */
	private void key(char c) throws Exception {
		edt(() -> app.keyPressed(
				new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
	}

	/**
	 * Puts the ship somewhere with a velocity, free of any station or planet.
	 */
	private void place(double x, double y, double vx, double vy) throws Exception {
		set("x", x);
		set("y", y);
		set("vx", vx);
		set("vy", vy);
		set("inwhatval", 44);
	}

	private BufferedImage image() throws Exception {
		// In TYPE_INT_RGB, getRGB always has full alpha, which matches Color.getRGB() for opaque
		// colours.
		BufferedImage image = new BufferedImage(app.getWidth(), app.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> app.paint(image.getGraphics()));
		return image;
	}

	/**
	 * The lines of text that paint() draws.
	 */
	private String text() throws Exception {
		StringBuilder lines = new StringBuilder();
		Graphics g = new BufferedImage(app.getWidth(), app.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics();
		// The override records every string paint() draws, in draw order, one per line, and draws
		// none of them. Tests therefore match on prefixes such as "  Docked.\n".
		edt(() -> app.paint(new DebugGraphics(g) {
			@Override
			public void drawString(String s, int x, int y) {
				lines.append(s).append('\n');
			}
		}));
		return lines.toString();
	}

	@Test
	public void flyTurnsThrustsMovesAndFallsTowardThePlanets() throws Exception {
		// Thrusting with 'h' in direction 2 adds 2 to vx and costs one fuel unit. The keys h, 4,
		// g, 5, space and t each cost one unit, 1000 → 994, while j and k only turn the ship.
		key('h');
		assertEquals(2, get("direction"));
		assertEquals(2, num("vx"), 0);
		assertEquals(999, num("fuel"), 0);
		// '4' points the ship in direction 6 (−x) and thrusts, so vx goes from 2 to 0. The next
		// three presses each take 2 more off: 0 → −6.
		key('4');
		assertEquals(6, get("direction"));
		assertEquals(0, num("vx"), 0);
		key('g');
		key('5');
		key(' ');
		assertEquals(-6, num("vx"), 1e-9);
		key('t'); // up is -y on screen.
		assertEquals(-2, num("vy"), 1e-9);
		key('j');
		assertEquals(7, get("direction"));
		key('k');
		assertEquals(0, get("direction"));
		// From direction 7 a second 'k' wraps to 0 and then 1, so directions run 0 to 7.
		key('k');
		assertEquals(1, get("direction"));
		assertEquals(994, num("fuel"), 0);
		double x0 = num("x");
		// With vx −6 for three steps, x must fall by more than 1.
		step(3);
		assertTrue(num("x") < x0 - 1);
		// At rest between the planets, nearer the red one above, the ship falls up toward it.
		place(X[1], Y[1] + 3 * RAD[1], 0, 0);
		step(1);
		assertTrue(num("vy") < 0);
	}

	/**
	 * Fires from far out in empty space at the object put 100 units to the right, and waits for
	 * the torpedo to stop.
	 */
	private void shootAt(int obj) throws Exception {
		X[obj] = num("x") + 100;
		Y[obj] = num("y");
		// Clears the torpedo's remaining time before 'x' fires. The loop then waits at most 30
		// steps for torpedo 36 to vanish.
		TTIMELEFT[36] = 0;
		key('x');
		for (int i = 0; i < 30 && exists[36]; i++) {
			step(1);
		}
	}

	@Test
	public void torpedoFliesAloneHitsAndRetires() throws Exception {
		// Far from every object, the ship fires in direction 2; the torpedo leaves at vx 120 and
		// costs one fuel.
		place(1e5, 1e5, 0, 0);
		set("direction", 2);
		key('x');
		assertTrue(exists[36]);
		assertEquals(120, VX[36], 1e-9);
		assertEquals(999, num("fuel"), 0);
		step(1);
		double tx = X[36], fuel = num("fuel");
		// A second 'x' while torpedo 36 flies changes neither the torpedo nor the fuel.
		key('x');
		assertEquals(tx, X[36], 0);
		assertEquals(fuel, num("fuel"), 0);

		// Unfreezing hunter 7 first shows that the hit itself freezes it for more than 100000.
		FROZENTIME[7] = 0;
		shootAt(7);
		assertTrue(FROZENTIME[7] > 100000);
		X[7] = Y[7] = 7e6;
		VX[7] = VY[7] = 0;
		exists[40] = true;
		shootAt(40);
		assertFalse(exists[40]);
		shootAt(27);
		assertFalse(exists[27]);
		// Two kills, objects 40 and 27, give the score line and "destroyed = 2".
		assertTrue(text().contains("score = 0+5 = 5\ndestroyed = 2\n"));
		int stationrad = RAD[2];
		shootAt(2);
		// A hit on the station shrinks its radius by TORPEDOSHRINK rather than removing it.
		assertEquals(stationrad - (int) get("TORPEDOSHRINK"), RAD[2]);

		long start = System.currentTimeMillis();
		set("movetime", start);
		set("direction", 6);
		TTIMELEFT[36] = 0;
		key('x');
		while (exists[36]) {
			step(1);
		}
		long flown = System.currentTimeMillis() - start;
		// The step clock runs on wall time, so the torpedo's life is measured in real
		// milliseconds.
		assertTrue("flew " + flown + " ms", flown >= 900 && flown < 1500);
	}

	@Test
	public void dockingStopsAtTheStationWhichRefuelsAndCools() throws Exception {
		// Three units left of the station's edge at vx 40, one step docks the ship: vx becomes 0,
		// inwhatval becomes 2 (the station's index), and no damage is taken.
		place(X[2] - RAD[2] - 3, Y[2], 40, 0);
		step(1);
		assertEquals(0, num("vx"), 0);
		assertEquals(2, get("inwhatval"));
		assertEquals(0, num("damage"), 0);
		set("fuel", 500);
		set("temp", 500);
		step(2);
		assertTrue(num("fuel") > 500);
		assertTrue(num("temp") < 500);
		assertTrue(text().startsWith("  Docked.\n"));
	}

	@Test
	public void fastLandingNeedsRepairSlowLandingNone() throws Exception {
		// Three units below planet 1's surface, vy −60 heads straight at it, and the ship must
		// come to rest outside the radius.
		place(X[1], Y[1] + RAD[1] + 3, 0, -60);
		step(1);
		assertEquals(0, num("vy"), 0);
		assertEquals(1, get("inwhatval"));
		assertTrue(Math.hypot(num("x") - X[1], num("y") - Y[1]) >= RAD[1]);
		// 200 x speed - 10000 ms; gravity adds a little to the speed of 60.
		assertTrue(num("damage") >= 2000 && num("damage") < 2200);
		// While repair time remains, a thrust key leaves vy at 0.
		key('g');
		assertEquals(0, num("vy"), 0);
		assertTrue(text().startsWith("REPAIR TIME = "));

		set("damage", 0);
		// At 20 the landing may take up to five steps, and it does no damage.
		place(X[1], Y[1] + RAD[1] + 3, 0, -20);
		for (int i = 0; i < 5 && num("vy") != 0; i++) {
			step(1);
		}
		assertEquals(1, get("inwhatval"));
		assertEquals(0, num("damage"), 0);
	}

	@Test
	public void wormholeMovesTheShipBesideItsPartner() throws Exception {
		// One unit left of wormhole 31's edge, moving right into it.
		double x0 = X[31] - RAD[31] - 1, y0 = Y[31];
		place(x0, y0, 50, 0);
		long start = System.currentTimeMillis();
		step(1);
		// The jump itself holds this step for at least 2000 ms of wall time.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		// The ship lands at its start point mirrored through the origin, (−x0, −y0). Partner 32
		// also mirrors 31, so the ship ends just outside 32.
		assertEquals(-x0, num("x"), 1e-6);
		assertEquals(-y0, num("y"), 1e-6);
		assertEquals(-X[31], X[32], 0);
		assertTrue(Math.hypot(num("x") - X[32], num("y") - Y[32]) > RAD[32]);
	}

	/**
	 * Puts the goodie just ahead of the slowly moving ship, which collects it.
	 */
	private void collect(int obj) throws Exception {
		// Ten units ahead at vx 1, one step reaches it.
		X[obj] = num("x") + 10;
		Y[obj] = num("y");
		set("vx", 1);
		step(1);
	}

	@Test
	public void collectingScoresAndTheTenthGoodGuyRaisesTheLevel() throws Exception {
		collect(10);
		assertFalse(exists[10]);
		assertEquals(1, get("score"));
		collect(27);
		assertEquals(1, get("mscore"));
		collect(29);
		assertEquals(1, get("xscore"));
		assertEquals(1, get("level"));

		set("score", 9);
		// These changes show that the level-up resets them: the station radius returns to GRIDSP/8
		// and object 3 exists again.
		RAD[2] = 10;
		exists[3] = false;
		collect(11);
		assertEquals(10, get("score"));
		assertEquals(2, get("level"));
		assertTrue(exists[41]);
		assertFalse(exists[42]);
		assertEquals(0.075, num("BACCEL"), 1e-9);
		assertTrue(exists[10] && exists[11] && exists[27] && exists[29]);
		assertEquals((int) get("GRIDSP") / 8, RAD[2]);
		assertTrue(exists[3]);
		assertTrue(text().contains("score = 10+7 = 17\n"));
	}

	@Test
	public void huntersTheBlackHoleTorpedoesAndEmptyTanksEndTheGame() throws Exception {
		// A hunter three units away catches the ship in one step.
		X[7] = num("x") + 3;
		Y[7] = num("y");
		step(1);
		assertTrue(flag("caught") && flag("GAMEOVER"));
		assertTrue(text().startsWith("CAUGHT!!\n"));

		X[7] = Y[7] = 7e6;
		set("caught", false);
		set("GAMEOVER", false);
		// Thirty units from object 35 and at rest, the ship is pulled in within 100 steps.
		place(X[35] + 30, Y[35], 0, 0);
		for (int i = 0; i < 100 && !flag("GAMEOVER"); i++) {
			step(1);
		}
		assertTrue(flag("caught"));

		set("caught", false);
		set("GAMEOVER", false);
		// Monster torpedo 37 starts 30 units left, moving at 120 straight at the ship.
		place(1e5, 1e5, 0, 0);
		exists[37] = true;
		X[37] = 1e5 - 30;
		Y[37] = 1e5;
		VX[37] = 120;
		VY[37] = 0;
		TTIMELEFT[37] = 1000;
		for (int i = 0; i < 10 && !flag("GAMEOVER"); i++) {
			step(1);
		}
		assertTrue(flag("caught"));

		exists[37] = false;
		set("caught", false);
		set("GAMEOVER", false);
		set("fuel", 0.001);
		// Running out of fuel ends the game without setting caught.
		step(1);
		assertTrue(flag("GAMEOVER"));
		assertFalse(flag("caught"));
		assertTrue(text().startsWith("OUT OF FUEL!\n"));
	}

	@Test
	public void overheatingSlowsTheShipAndIgnoresKeysUntilBelow600() throws Exception {
		// At 1100 degrees one step marks the ship overheated and cuts vx; 'g' then has no effect.
		place(1e5, 1e5, 50, 0);
		set("temp", 1100);
		step(1);
		assertTrue(flag("overheated"));
		assertTrue(num("vx") < 50);
		key('g');
		assertEquals(0, num("vy"), 0.01);
		set("temp", 700);
		step(1);
		// 700 is still too hot; 590 clears the flag, so the threshold lies between them.
		assertTrue(flag("overheated"));
		set("temp", 590);
		step(1);
		assertFalse(flag("overheated"));
	}

	@Test
	public void pauseHoldsEverythingUntilPressedAgain() throws Exception {
		key('p');
		assertTrue(flag("paused"));
		set("vx", 10);
		double x0 = num("x"), fuel = num("fuel");
		step(2);
		assertEquals(x0, num("x"), 0);
		assertEquals(fuel, num("fuel"), 0);
		assertTrue(text().startsWith("  [PAUSED]\n"));
		key('p');
		assertFalse(flag("paused"));
		step(1);
		assertTrue(num("x") > x0);
	}

	@Test
	public void easyModeHasNoGravityNoDamageAndSlowerHunters() throws Exception {
		key('e');
		assertFalse(flag("easymode"));
		// Only capital 'E' toggles easy mode. It clears nevereasy and halves BMAXSPEED from 20 to
		// 10.
		key('E');
		assertTrue(flag("easymode"));
		assertFalse(flag("nevereasy"));
		// With easy mode on, a ship at rest stays at rest for a step (no gravity), and the
		// 60-speed landing does no damage.
		assertEquals(10, num("BMAXSPEED"), 1e-9);
		step(1);
		assertEquals(0, num("vx"), 0);
		assertEquals(0, num("vy"), 0);
		place(X[1], Y[1] + RAD[1] + 3, 0, -60);
		step(1);
		assertEquals(1, get("inwhatval"));
		assertEquals(0, num("damage"), 0);
		key('E');
		assertFalse(flag("easymode"));
		assertEquals(20, num("BMAXSPEED"), 1e-9);
	}

	@Test
	public void capitalFSkipsToTheNextLevel() throws Exception {
		key('F');
		assertEquals(2, get("level"));
		assertTrue(exists[41]);
		assertEquals(0.075, num("BACCEL"), 1e-9);
	}

	@Test
	public void capitalARestartsAnyTimeSmallAOnlyAfterTheGameEnds() throws Exception {
		key('F');
		set("score", 3);
		set("fuel", 10);
		// Lowercase 'a' is ignored while the game runs; 'A' resets score, fuel and level at once.
		key('a');
		assertEquals(3, get("score"));
		key('A');
		assertEquals(0, get("score"));
		assertEquals(1000, num("fuel"), 0);
		assertEquals(1, get("level"));

		set("score", 5);
		set("GAMEOVER", true);
		key('a');
		assertEquals(0, get("score"));
		assertFalse(flag("GAMEOVER"));
	}

	@Test
	public void highScoreCodeOnlyFromFiftyPointsWithoutEasyMode() throws Exception {
		set("GAMEOVER", true);
		set("score", 43);
		set("mscore", 1);
		set("xscore", 0);
		assertFalse(text().contains("HIGH SCORE CODE"));
		set("xscore", 1);
		set("nevereasy", false);
		assertFalse(text().contains("HIGH SCORE CODE"));
		set("nevereasy", true);
		LocalDate today = LocalDate.now();
		// With mscore and xscore at 1, the total is the 50 that sets the threshold. 50³ − 2·50² +
		// 7·50 = 120350, plus 310 per month and 10 per day of today's date, minus 3.
		long code = 50 * 50 * 50 - 2 * 50 * 50 + 7 * 50 + 310 * today.getMonthValue() + 10 * today.getDayOfMonth()
				- 3;
		assertTrue(text().contains("HIGH SCORE CODE " + code + "."));
	}

	@Test
	public void scannerPlotsTheShipAndObjectsOutsideTheShieldOnly() throws Exception {
		int midx = (int) get("LRMIDX"), midy = (int) get("LRMIDY");
		int orange = Color.orange.getRGB(), purple = new Color(198, 0, 198).getRGB();
		place(1e5, 1e5, 0, 0);
		X[10] = 1e5 + 1000;
		Y[10] = 1e5;
		BufferedImage image = image();
		assertEquals(Color.green.getRGB(), image.getRGB(midx, midy));
		// Object 10 lies 1000 units right of the ship: a purple pixel 20 px right of the scanner
		// centre, and orange 26 px right.
		assertEquals(purple, image.getRGB(midx + 20, midy));
		assertEquals(orange, image.getRGB(midx + 26, midy));

		// Placed 1100 units from object 43, with object 10 again 1000 units ahead, both the centre
		// and the pixel at +20 read orange.
		place(X[43] + 1100, Y[43], 0, 0);
		X[10] = X[43] + 2100;
		Y[10] = Y[43];
		image = image();
		assertEquals(orange, image.getRGB(midx, midy));
		assertEquals(orange, image.getRGB(midx + 20, midy));
	}

	@Test
	public void borderHidesThePlanetBelowTheView() throws Exception {
		// The ship is 10 units above planet 1's top edge. Red appears just above the view's bottom
		// edge, and none from that edge down to the image's bottom.
		place(X[1], Y[1] - RAD[1] - 10, 0, 0);
		BufferedImage image = image();
		int viewbottom = (int) get("SCREENTOP") + (int) get("SCREENSIDE");
		assertEquals(Color.red.getRGB(), image.getRGB((int) get("SCREENMIDX"), viewbottom - 5));
		for (int py = viewbottom; py < image.getHeight(); py++) {
			for (int px = 0; px < image.getWidth(); px++) {
				assertTrue(image.getRGB(px, py) != Color.red.getRGB());
			}
		}
	}
}
