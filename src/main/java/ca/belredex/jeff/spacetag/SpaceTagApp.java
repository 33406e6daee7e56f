package ca.belredex.jeff.spacetag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.time.LocalDate;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * SpaceTagApp is a space game: fly around the planets, dock at stations to
 * refuel and cool down, collect the goodies and avoid the hunters, the black
 * hole and the monsters' torpedoes. Press <x> to launch your own torpedo.
 */

public class SpaceTagApp extends JPanel implements Runnable, KeyListener {

	private static final long serialVersionUID = 2578970881420150578L;
	private int ix, iy, lrx, lry, lrr;
	private double lrendtarget;
	private double x, y, vx, vy, distance, divconst, r3, speed, targx, targy, angx, angy, distsq, mindistsq;
	private int mindistind;

	public static void launch() {
		// Runs the SpaceTag panel within a frame.

		Dimension appSize = new Dimension(800, 650); // set the app size.

		SpaceTagApp main = new SpaceTagApp();

		final JFrame frame = new JFrame("Space Tag");

		frame.setPreferredSize(appSize);
		frame.setFocusable(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.getContentPane().add(main);

		// Keys go to the focusable frame, which forwards them to this panel's keyPressed.
		frame.addKeyListener(main);
		frame.pack();

		frame.setVisible(true);

		// init() must follow pack() and setVisible(). It reads the panel size for SCALE and calls
		// createImage, which returns null while the panel is not displayable.
		main.init();
		main.start();

	}

	public static void main(String[] args) {

		System.setProperty("sun.java2d.opengl", "true");

		SwingUtilities.invokeLater(SpaceTagApp::launch);

	}

	private int direction = 0;
	private int level = 1;
	private long blobsizecounter = 0, scorecode = 0;
	private int blobsign = 1;
	private final int MINHIGHSCORE = 50;
	private boolean nevereasy = true;
	private final Color bcol = Color.pink, wcol = new Color(195, 195, 255), gridcol = Color.black,
			bordercol = Color.darkGray, txtcol = Color.yellow, lrcol = Color.orange, scol = Color.green,
			stncol = new Color(198, 198, 58), frozencol = new Color(115, 115, 115);
	private final int[] MONCOL = new int[3];
	private int tmpcol, tmprad, MONRAD = 40, TORPEDORAD = 7;
	private final double MONACC = 1.0, MONDRIFT = 0.000025, MONFIREPROB = 0.0006;
	private int tindex;
	private boolean beenoutofhole = true;

	private int SCREENTOP = 30, SCREENLEFT = 30, SCREENSIDE = 560;
	/**
	 * (30 + 560) / 2 = 295 for both before init() rescales it.
	 */
	private int SCREENMIDX = (int) Math.round((SCREENTOP + SCREENSIDE) / 2.0); // Math.round gives long value.
	private int SCREENMIDY = (int) Math.round((SCREENLEFT + SCREENSIDE) / 2.0);
	private int LRMIDX = 700, LRMIDY = 500, LRRAD = 80;
	/**
	 * 30 + 560 + 60 = 650, matching the frame height.
	 */
	private int PANELWIDTH = 820, PANELHEIGHT = SCREENTOP + SCREENSIDE + 60;
	private int TXTX = SCREENLEFT + SCREENSIDE + 30, TXTY = SCREENTOP + 30, TXTYINC = 30;
	private final double SRH = 0.70710678;
	/**
	 * Direction index 0-7 turns clockwise in 45 degree steps from straight up (0 up, 2 right, 4
	 * down, 6 left). Callers subtract the SINVALS term because screen y grows downward. SRH is the
	 * square root of one half.
	 */
	private final double[] COSVALS = { 0, SRH, 1, SRH, 0, -SRH, -1, -SRH };
	private final double[] SINVALS = { 1, SRH, 0, -SRH, -1, -SRH, 0, SRH };
	private double FDIST = 8, BDIST = 8, SDIST = 5, ADIST = 2; // Spaceship distances (forward, backward, side, antenna).

	private int GRIDSP = 400;
	private final int GRIDNUM = 1, GRIDW = 1;
	private double GRAVCONST = 20000, GRAVCONST1, GRAVCONSTh = 300;
	private final double MAXFUEL = 1000, FUELACC = 1, FUELTOR = 1, FUELLIFE = 0.001, FUELFILL = 0.05;
	private double fuel = MAXFUEL, temp = 0; // temperature of spacecraft.
	private final double HEATCONST = 0.00001, COOLCONST = 0.0001, STNCOOLCONST = 0.001;
	private final double FUELWARNING = 200, TEMPWARNING = 800;
	private boolean overheated = false, easymode = false, paused = false;
	private final double OVERHEATDIV = 1.5, OVERHEATCOST = 0.0002, MAXTEMP = 1000, OKAYTEMP = 600;
	private double damage = 0; // spaceship damage, in milliseconds of repair time.

	/**
	 * Index layout shared by all the OBJECT* arrays: 0-1 planets, 2-6 stations, 7-9 hunters, 10-19
	 * good guys, 20-28 moving goodies, 29-30 green goodies, 31-34 wormholes, 35 black hole, 36-39
	 * torpedoes (36 is the spaceship's), 40-42 monsters, 43 shield region. Many loops use these
	 * bounds as literals, so they must change together.
	 */
	private final int BSTART = 7, BNUM = 3;
	private final int GNUM = 10, MNUM = 9, XNUM = 2, WSTART = 31, MONNUM = 3; // guys, movables, etc.
	/**
	 * SPX is the second green goodie. Each step of run() puts it on a circular orbit around the
	 * black hole, whatever position it was given when placed.
	 */
	private final int SPX = 30;
	private double SPXangle, SPXav, SPXrad;
	private final int WNUM = 2, HSTART = 35, HNUM = 1, TSTART = 36, TNUM = 4, MONSTART = 40, ISTART = 43, INUM = 1,
			OBJECTNUM = 44;
	/**
	 * OBJECTNUM means the ship is inside nothing.
	 */
	private int inwhatval = OBJECTNUM;
	private final int[] OBJECTRAD = new int[OBJECTNUM];
	private final double[] OBJECTX = new double[OBJECTNUM], OBJECTY = new double[OBJECTNUM];
	private final Color[] OBJECTCOL = new Color[OBJECTNUM];
	/**
	 * One slot longer than the object count. Entry OBJECTNUM is set to 'n' in init(), so
	 * OBJECTDESC[inwhat(...)] and OBJECTDESC[inwhatval] stay in range and read 'n' when nothing is
	 * hit.
	 */
	private final char[] OBJECTDESC = new char[OBJECTNUM + 1];
	private final double[] OBJECTVELX = new double[OBJECTNUM], OBJECTVELY = new double[OBJECTNUM];
	private final boolean[] exists = new boolean[OBJECTNUM], hunting = new boolean[OBJECTNUM];
	private final double BACCELORIG = 0.05;
	private double BACCEL = BACCELORIG;
	private final double BMAXSPEEDORIG = 20;
	private double BMAXSPEED = BMAXSPEEDORIG;
	/**
	 * BOUTPROB and BINPROB are chances per millisecond, multiplied by the step length.
	 */
	private final double WORSEFACTOR = 1.5, BCRASHROT = 400, MINBCDIST = 60, BOUTPROB = 0.00025 / 30,
			BINPROB = 0.00005 / 30;
	private double BHUNTRANGE;
	private final long BTIMEAHEAD = 100;
	private double tmpsgn;
	private final double BADGUYRANGE = 10, GOODGUYRANGE = 10, MRANGE = 5, XRANGE = 2;
	private int score = 0, mscore = 0, xscore = 0, tmscore = 0, txscore = 0, tmpscore;
	private int LROBJRAD = 5;
	private final double LRSCALE = 0.02;
	private double LRMAXDIST, LRMAXDIST0, LRMAXDIST1, LRMAXDISTs;
	private long currtime, movetime = 0, movetimediff;
	private final long TLIFETIME = 900, TPAUSE = 1000;
	private final long[] TTIMELEFT = new long[OBJECTNUM];
	private final int TSKIP = 10;
	private final double TSPEED = 120;
	private final long[] FROZENTIME = new long[OBJECTNUM];
	private final long FREEZEAMOUNT = 120000;
	private int TORPEDOSHRINK;
	private final int[] mgoodiecode = new int[OBJECTNUM];
	private final double[] mgoodieangle = new double[OBJECTNUM], mgoodieanglevel = new double[OBJECTNUM];
	private int GOODIERAD;
	private final Random rr = new Random();

	private double C = 0.005;
	private final double VELINC = 2;
	private boolean caught = false, inwormhole = false, GAMEOVER = false;
	private double SCALE;
	private Image holdImage;
	private Graphics holdGraphics;

	public SpaceTagApp() {
		super();
	}

	// Requests a repaint of this panel and flushes the graphics pipeline.
	public void callRepaint() {
		// sync flushes queued drawing so frames are not held back.
		repaint();
		Toolkit.getDefaultToolkit().sync();
	}

	public int ceiling(double value) {
		// returns the ceiling of the input value as an int.
		return (int) Math.ceil(value);

	}

	/**
	 * Called right after each score increment, so it acts at 10, 20, 30 and so on. It raises the
	 * level, speeds hunters by 1.5, revives monsters up to the level, restores stations and
	 * wormholes, and respawns all goodies 10-30, collected or not.
	 */
	public void checkrack() {
		// check whether to put more GOODGUY balls on the rack and
		// up the level.

		if (score == 10 * (score / 10)) {
			level++;
			BACCEL = BACCEL * WORSEFACTOR;
			BMAXSPEED = BMAXSPEED * WORSEFACTOR;
			for (int obj = MONSTART; obj < MONSTART + MONNUM; obj++) {
				// Monster k (counted from MONSTART) exists only when level > k: one monster at
				// level 1, all three from level 3.
				if (level <= obj - MONSTART) {
					exists[obj] = false;
				} else {
					exists[obj] = true;
				}
			}
			for (int obj = 2; obj <= 6; obj++) {
				OBJECTRAD[obj] = GRIDSP / 8;
				exists[obj] = true;
			}
			for (int obj = WSTART; obj < WSTART + 4; obj++) {
				OBJECTRAD[obj] = (int) Math.round(20.0 * SCALE);
				exists[obj] = true;
			}
			for (int obj = 10; obj < WSTART; obj++) {
				// put ball number obj at a nice empty spot.
				exists[obj] = true;
				// Starting at (0,0), inside planet index 0, forces at least one random draw in the
				// loops below.
				targy = 0;
				targx = 0;
				if (obj < 20) { // place the flat balls strewn about.
					while (inwhat(targx, targy) != OBJECTNUM) {
						targx = 10 * GRIDSP * rr.nextGaussian(); // place around the universe.
						targy = 10 * GRIDSP * rr.nextGaussian();
					}
				} else {
					// All moving goodies respawn near planet 2; the next run() step puts orbiters
					// back on their orbit.
					if (obj < 29) { // place the moving balls near planet 2.
						while (inwhat(targx, targy) != OBJECTNUM) {
							targx = OBJECTX[1] + 5 * GRIDSP * rr.nextGaussian();
							targy = OBJECTY[1] + 5 * GRIDSP * rr.nextGaussian();
						}
					} else {
						// Loops until inwhat reports the shield itself, which also rules out
						// points inside any lower-index object.
						while (inwhat(targx, targy) != ISTART) {
							// place green ones inside the shield around ISTART.
							targx = OBJECTX[ISTART] + 2 * GRIDSP * rr.nextGaussian();
							targy = OBJECTY[ISTART] + 2 * GRIDSP * rr.nextGaussian();
						}
					}
				}
				OBJECTX[obj] = targx;
				OBJECTY[obj] = targy;
			} // next obj.
		} // if score=10*[score/10].
	} // end sub

	/**
	 * Each call counts down the torpedo's clock, retires it after TLIFETIME, then moves it in
	 * TSTEPS sub-steps so a fast torpedo cannot skip over a small object. Only a torpedo allowed
	 * to kill monsters destroys them; others just stop on them.
	 */
	public void checktorpedo(int index, boolean cankillmonster) {
		// move and explode the torpedoes.

		int TSTEPS = 100;
		double tmpx = OBJECTX[index], tmpy = OBJECTY[index];

		if (TTIMELEFT[index] > 0) { // torpedo has been launched.
			TTIMELEFT[index] = TTIMELEFT[index] - movetimediff;
		}
		// Launch sets TTIMELEFT to TPAUSE (1000), so a torpedo flies 900 ms. Unlaunched ones hold
		// 0, which keeps them off. The owner can fire again only once TTIMELEFT reaches 0, about
		// 1000 ms after launch.
		if (TPAUSE - TTIMELEFT[index] > TLIFETIME) {
			// time to stop torpedo.
			exists[index] = false;
		}

		if (exists[index]) {
			OBJECTX[index] = 0;
			OBJECTY[index] = 0; // to ensure self collision not interfered with.
			for (int j = 0; j < TSTEPS; j++) {
				// check collisions at TSTEPS steps along the way.
				tmpx = tmpx + C * movetimediff * OBJECTVELX[index] / TSTEPS;
				tmpy = tmpy + C * movetimediff * OBJECTVELY[index] / TSTEPS;

				// The spaceship's own torpedo never hits the ship; any other torpedo ends the
				// game.
				if (index != TSTART
						&& (x - tmpx) * (x - tmpx) + (y - tmpy) * (y - tmpy) <= OBJECTRAD[index] * OBJECTRAD[index]) {
					GAMEOVER = true;
					caught = true;
					j = TSTEPS;
				} else {
					int tmpob;
					tmpob = inwhat(tmpx, tmpy);
					if (tmpob < OBJECTNUM) { // tmpob exists, so what is it??
						if (OBJECTDESC[tmpob] == 'i') {
							// the shield around ISTART. no effect.
						} else {
							exists[index] = false; // has hit something.
							j = TSTEPS; // no need to check any more.
							// Planets, the black hole and good guys stop the torpedo unharmed.
							if (OBJECTDESC[tmpob] != 'p' && OBJECTDESC[tmpob] != 'h' && OBJECTDESC[tmpob] != 'g') {
								if (OBJECTDESC[tmpob] == 'b') {
									// Freezes a hunter for two minutes. It keeps its current
									// velocity while frozen.
									FROZENTIME[tmpob] = FREEZEAMOUNT;
								} else if (OBJECTDESC[tmpob] == 'M') {
									if (cankillmonster) {
										// destroy monster.
										exists[tmpob] = false;
										xscore++;
									}
								} else if (OBJECTDESC[tmpob] == 't') {
									// torpedoes destroy each other.
									TTIMELEFT[tmpob] = 0;
								} else if (OBJECTDESC[tmpob] == 'm') {
									// destroy a moving goodie.
									exists[tmpob] = false;
									// Blobs (code 2) count with the green ones in the destroyed
									// tally.
									if (mgoodiecode[tmpob] == 2) {
										txscore++;
									} else {
										tmscore++;
									}
								} else if (OBJECTDESC[tmpob] == 'x') {
									// destroy a green goodie.
									exists[tmpob] = false;
									txscore++;
								} else {
									// anything else shrinks a bit.
									OBJECTRAD[tmpob] = OBJECTRAD[tmpob] - TORPEDOSHRINK;
									// Stations and wormholes shrink per hit and vanish at radius 2
									// or less; checkrack restores both at the next level.
									if (OBJECTDESC[tmpob] == 's' && inwhatval == tmpob) {
										inwhatval = OBJECTNUM; // no longer docked.
									}
									if (OBJECTRAD[tmpob] <= 2) {
										exists[tmpob] = false;
									}
								}

							}
						}
					} // if tmpob<OBJECTNUM, so tmpob exists.
				}
			} // next j.
			OBJECTX[index] = tmpx;
			OBJECTY[index] = tmpy;
		} // exists.
	} // end sub.

	/**
	 * fillOval takes the bounding box, so this fills the circle of the given centre and radius.
	 */
	public void fillcircle(Graphics g, int xx, int yy, int radius) {
		g.fillOval(xx - radius, yy - radius, 2 * radius, 2 * radius);
	}

	/**
	 * For example, idmin(81, 95.3) = 81 and idmin(81, 40.6) = 41.
	 */
	public int idmin(int limit, double value) {
		// returns the minimum of limit and (the rounded value of) value.
		int returnval;

		if (limit < value) {
			returnval = limit;
		} else {
			returnval = (int) Math.round(value);
		}
		return (returnval);
	}

	public void init() {

		// offscreen image for double buffering.
		holdImage = createImage(this.getSize().width, this.getSize().height);
		holdGraphics = holdImage.getGraphics();

		level = 1;

		// scale everything to the panel size.
		SCALE = Math.min((double) this.getSize().width / PANELWIDTH, (double) this.getSize().height / PANELHEIGHT);

		// scale up all lengths and masses.
		C = C * SCALE;
		// Worked example: a 784 x 611 panel gives SCALE = min(0.956, 0.940) = 0.940. Masses scale
		// with its square.
		GRAVCONST = GRAVCONST * SCALE * SCALE;
		GRAVCONSTh = GRAVCONSTh * SCALE * SCALE;
		SCREENTOP = (int) Math.round(SCREENTOP * SCALE);
		SCREENLEFT = (int) Math.round(SCREENLEFT * SCALE);
		SCREENSIDE = (int) Math.round(SCREENSIDE * SCALE);
		SCREENMIDX = (int) Math.round(SCREENMIDX * SCALE);
		SCREENMIDY = (int) Math.round(SCREENMIDY * SCALE);
		LRMIDX = (int) Math.round(LRMIDX * SCALE);
		LRMIDY = (int) Math.round(LRMIDY * SCALE);
		LRRAD = (int) Math.round(LRRAD * SCALE);
		PANELWIDTH = (int) Math.round(PANELWIDTH * SCALE);
		PANELHEIGHT = (int) Math.round(PANELHEIGHT * SCALE);
		TXTX = (int) Math.round(TXTX * SCALE);
		TXTY = (int) Math.round(TXTY * SCALE);
		TXTYINC = (int) Math.round(TXTYINC * SCALE);
		LROBJRAD = (int) Math.round(LROBJRAD * SCALE);
		MONRAD = (int) Math.round(MONRAD * SCALE);
		TORPEDORAD = (int) Math.round(TORPEDORAD * SCALE);
		GRIDSP = (int) Math.round(GRIDSP * SCALE);
		FDIST = FDIST * Math.sqrt(SCALE); // the spaceship scales only
		BDIST = BDIST * Math.sqrt(SCALE); // with the square root.
		SDIST = SDIST * Math.sqrt(SCALE);
		ADIST = ADIST * Math.sqrt(SCALE);
		TORPEDOSHRINK = (int) Math.round(6 * SCALE);
		// About 5 unscaled: (8 + 8) / 3, rounded.
		GOODIERAD = (int) Math.round((FDIST + BDIST) / 3);

		// the planets and stations:

		OBJECTRAD[0] = 5 * GRIDSP; // planet #1 size.
		OBJECTRAD[1] = GRIDSP + GRIDSP / 2; // planet #2 size.
		// Unscaled radii: planet index 0 is 2000, index 1 is 600, stations are 50.
		OBJECTRAD[2] = OBJECTRAD[3] = OBJECTRAD[4] = OBJECTRAD[5] = OBJECTRAD[6] = GRIDSP / 8; // station sizes.
		OBJECTX[0] = OBJECTX[1] = OBJECTX[6] = 0;
		OBJECTX[2] = OBJECTX[3] = 20 * GRIDSP;
		OBJECTX[4] = OBJECTX[5] = -20 * GRIDSP;
		OBJECTY[0] = 0;
		OBJECTY[1] = -60 * GRIDSP;
		OBJECTY[2] = OBJECTY[4] = 20 * GRIDSP;
		OBJECTY[3] = OBJECTY[5] = -20 * GRIDSP;
		OBJECTY[6] = -70 * GRIDSP;
		OBJECTCOL[0] = Color.blue; // planet #1 colour.
		OBJECTCOL[1] = Color.red; // planet #2 colour.
		OBJECTCOL[2] = OBJECTCOL[3] = OBJECTCOL[4] = OBJECTCOL[5] = OBJECTCOL[6] = stncol; // station colour.
		OBJECTDESC[1] = OBJECTDESC[0] = 'p'; // planet code.
		OBJECTDESC[2] = OBJECTDESC[3] = OBJECTDESC[4] = OBJECTDESC[5] = OBJECTDESC[6] = 's'; // station code.
		OBJECTDESC[OBJECTNUM] = 'n';

		// the wormholes:

		OBJECTX[WSTART] = 15 * GRIDSP;
		OBJECTY[WSTART] = 5 * GRIDSP;
		// Each wormhole's partner sits at the negated position, which the jump in run() relies on.
		OBJECTX[WSTART + 1] = -OBJECTX[WSTART];
		OBJECTY[WSTART + 1] = -OBJECTY[WSTART];
		OBJECTX[WSTART + 2] = 15 * GRIDSP;
		OBJECTY[WSTART + 2] = -35 * GRIDSP;
		OBJECTX[WSTART + 3] = -OBJECTX[WSTART + 2];
		OBJECTY[WSTART + 3] = -OBJECTY[WSTART + 2];
		OBJECTRAD[WSTART] = OBJECTRAD[WSTART + 1] = OBJECTRAD[WSTART + 2] = OBJECTRAD[WSTART + 3] = (int) Math
				.round(20.0 * SCALE);
		OBJECTCOL[WSTART] = OBJECTCOL[WSTART + 1] = OBJECTCOL[WSTART + 2] = OBJECTCOL[WSTART + 3] = wcol;
		OBJECTDESC[WSTART] = OBJECTDESC[WSTART + 1] = OBJECTDESC[WSTART + 2] = OBJECTDESC[WSTART + 3] = 'w';

		// the black hole:

		OBJECTX[HSTART] = -15 * GRIDSP;
		OBJECTY[HSTART] = -35 * GRIDSP;
		OBJECTRAD[HSTART] = (int) Math.round(FDIST + BDIST);
		OBJECTCOL[HSTART] = Color.black;
		OBJECTDESC[HSTART] = 'h';

		// the torpedoes:

		for (int obj = TSTART; obj < TSTART + TNUM; obj++) {
			OBJECTCOL[obj] = Color.red;
			OBJECTRAD[obj] = TORPEDORAD;
			OBJECTDESC[obj] = 't';
		}

		// the monsters:

		MONCOL[0] = MONCOL[1] = MONCOL[2] = 255; // used for random changing colour too.
		for (int obj = MONSTART; obj < MONSTART + MONNUM; obj++) {
			OBJECTCOL[obj] = new Color(MONCOL[0], MONCOL[1], MONCOL[2]);
			OBJECTRAD[obj] = MONRAD;
			OBJECTDESC[obj] = 'M';
			OBJECTVELX[obj] = OBJECTVELY[obj] = 0;
		} // next obj.
			// put the monsters at their starting points.
		OBJECTX[MONSTART] = 10 * GRIDSP + 900;
		OBJECTY[MONSTART] = 0;
		OBJECTX[MONSTART + 1] = -10 * GRIDSP - 990;
		OBJECTY[MONSTART + 1] = 0;

		// the shield region, which torpedoes pass through:

		OBJECTX[ISTART] = -10 * GRIDSP;
		OBJECTY[ISTART] = 30 * GRIDSP;
		OBJECTRAD[ISTART] = 3 * GRIDSP;
		OBJECTCOL[ISTART] = new Color(255, 105, 105);
		OBJECTDESC[ISTART] = 'i';

		// Torpedoes start unlaunched, and only the first monster exists at level 1.
		for (int obj = 0; obj < OBJECTNUM; obj++) {
			if (OBJECTDESC[obj] == 't') {
				exists[obj] = false;
			} else if ((OBJECTDESC[obj] == 'M') && (level <= obj - MONSTART)) {
				exists[obj] = false;
			} else {
				exists[obj] = true;
			}
			FROZENTIME[obj] = 0;
		}
		for (int obj = BSTART; obj < BSTART + BNUM; obj++) {
			OBJECTX[obj] = OBJECTY[obj] = 0;
			OBJECTRAD[obj] = (int) Math.round((FDIST + BDIST) / 2);
			OBJECTCOL[obj] = Color.darkGray;
			hunting[obj] = true;
			OBJECTDESC[obj] = 'b';
		}

		// the regular good guys:
		for (int obj = BSTART + BNUM; obj < BSTART + BNUM + GNUM; obj++) {
			OBJECTX[obj] = OBJECTY[obj] = 0;
			OBJECTRAD[obj] = (int) Math.round((FDIST + BDIST) / 3);
			OBJECTCOL[obj] = new Color(198, 0, 198); // purple.
			OBJECTDESC[obj] = 'g';
		} // next obj

		// the moving goodies:
		for (int obj = 20; obj < 29; obj++) {
			OBJECTX[obj] = OBJECTY[obj] = 0;
			OBJECTVELX[obj] = OBJECTVELY[obj] = 0;
			OBJECTRAD[obj] = (int) Math.round((FDIST + BDIST) / 3);
			OBJECTCOL[obj] = Color.white;
			OBJECTDESC[obj] = 'm';
			mgoodiecode[obj] = 3;
		} // next obj

		// Codes 0 and 1 orbit the planet with that index, 2 is a pulsing blob scored as green, and
		// 3 stays where placed near planet 2.
		mgoodiecode[20] = mgoodiecode[21] = mgoodiecode[22] = 0;
		mgoodiecode[23] = mgoodiecode[24] = 1;
		mgoodiecode[25] = mgoodiecode[26] = 2;

		// the green goodies:

		for (int obj = 29; obj < XNUM + 29; obj++) {
			OBJECTX[obj] = OBJECTY[obj] = 0;
			OBJECTRAD[obj] = (int) Math.round((FDIST + BDIST) / 3);
			OBJECTCOL[obj] = new Color(0, 128, 0);
			OBJECTDESC[obj] = 'x';
		} // next obj

		// place the hunters, the first good guy and the monsters at empty spots.

		for (int obj = BSTART; obj < MONSTART + MONNUM; obj++) {
			if (obj == 11) {
				obj = MONSTART; // skip from 10 to 40 for the monsters.
			}
			// put ball number obj at a nice empty spot.
			targy = 0;
			// Starting at (0,0), which lies inside planet index 0, forces at least one random
			// draw.
			targx = 0;
			while (inwhat(targx, targy) != OBJECTNUM) {
				targx = 10.0 * GRIDSP * rr.nextGaussian(); // place around the universe.
				targy = 10.0 * GRIDSP * rr.nextGaussian();
			}
			OBJECTX[obj] = targx;
			OBJECTY[obj] = targy;

		} // next obj

		// now place the good guys, the moving ones and the green ones:

		for (int obj = 10; obj < 20; obj++) {
			// place the flat guys.
			targy = 0;
			targx = 0;
			while (inwhat(targx, targy) != OBJECTNUM) {
				targx = 10.0 * GRIDSP * rr.nextGaussian(); // place around the universe.
				targy = 10.0 * GRIDSP * rr.nextGaussian();
			}
			OBJECTX[obj] = targx;
			OBJECTY[obj] = targy;
		} // next obj

		for (int obj = 20; obj < 29; obj++) {
			// place moving guys.
			targy = 0;
			targx = 0;
			while (inwhat(targx, targy) != OBJECTNUM) {

				if (mgoodiecode[obj] < 2) {
					// place with random polar coordinates around the parent planet.
					mgoodieangle[obj] = 2 * Math.PI * Math.random();
					mgoodieanglevel[obj] = 0;
					// Starts on the orbit, 2 units outside the parent planet.
					targx = OBJECTX[mgoodiecode[obj]]
							+ (OBJECTRAD[mgoodiecode[obj]] + 2) * Math.cos(mgoodieangle[obj]);
					targy = OBJECTY[mgoodiecode[obj]]
							+ (OBJECTRAD[mgoodiecode[obj]] + 2) * Math.sin(mgoodieangle[obj]);
				} else if (mgoodiecode[obj] == 2) {
					OBJECTCOL[obj] = new Color(0, 128, 0);
					targx = 10.0 * GRIDSP * rr.nextGaussian(); // place around the universe.
					targy = 10.0 * GRIDSP * rr.nextGaussian();
				} else {
					// place near planet 2.
					targx = OBJECTX[1] + 5.0 * GRIDSP * rr.nextGaussian();
					targy = OBJECTY[1] + 5.0 * GRIDSP * rr.nextGaussian();
				}
			}

			OBJECTX[obj] = targx;
			OBJECTY[obj] = targy;
		} // next obj.

		for (int obj = 29; obj < XNUM + 29; obj++) {
			// place green ones inside the shield around ISTART.
			targy = 0;
			targx = 0;
			while (OBJECTDESC[inwhat(targx, targy)] != OBJECTDESC[ISTART]) {
				targx = OBJECTX[ISTART] + 2.0 * GRIDSP * rr.nextGaussian();
				targy = OBJECTY[ISTART] + 2.0 * GRIDSP * rr.nextGaussian();
			}
			OBJECTX[obj] = targx;
			OBJECTY[obj] = targy;
		} // next obj.

		// orbit of object SPX around the black hole.

		SPXrad = 0.25 * GRIDSP;
		// Angular velocity in radians per ms for a circular orbit, since run() gives an
		// acceleration of GRAVCONSTh*C/r² in position units. Unscaled, r = 100 gives
		// sqrt(300*0.005/1e6) ≈ 0.00122, about one turn every 5.1 s.
		SPXav = Math.sqrt(GRAVCONSTh * C / (SPXrad * SPXrad * SPXrad)); // angular velocity of the orbit.
		SPXangle = 0;

		// Unscaled, (80 - 5)/0.02 = 3750 world units. Objects whose near edge is closer than this
		// appear on the scanner, and hunters use the same range to start hunting.
		LRMAXDIST = (LRRAD - LROBJRAD) / LRSCALE;
		LRMAXDIST0 = 40 * GRIDSP; // max distance at which planet 1 is visible on LR
		LRMAXDIST1 = 30 * GRIDSP; // planet 2
		LRMAXDISTs = 20 * GRIDSP; // stations
		BHUNTRANGE = LRMAXDIST;

		// Planet 2's pull scales with the cube of the radius ratio, doubled. Unscaled: 2 * 20000 *
		// (600/2000)³ = 1080.
		GRAVCONST1 = 2 * GRAVCONST * Math.pow((double) OBJECTRAD[1] / OBJECTRAD[0], 3);

		// place starting position.
		x = 10 * GRIDSP;
		y = 0 * GRIDSP;
		vy = 0;
		vx = 0;

	} // end sub

	/**
	 * Returns the lowest-index existing object that strictly contains the point, so planets and
	 * stations win over anything overlapping them. Goodies ('g', 'm', 'x') count as larger by
	 * 2*GOODIERAD, and that sum is quadrupled in easy mode. This eases collecting and keeps
	 * placement away from them.
	 */
	public int inwhat(double px, double py) {
		// finds out if px & py are in an existing object.
		// returns that object's index, or OBJECTNUM for nowhere.
		double rrr;

		for (int obj = 0; obj < OBJECTNUM; obj++) {
			rrr = OBJECTRAD[obj];
			if (OBJECTDESC[obj] == 'g' || OBJECTDESC[obj] == 'm' || OBJECTDESC[obj] == 'x') {
				rrr = rrr + 2 * GOODIERAD;
				if (easymode) {
					rrr = 4 * rrr;
				}
			}

			if (exists[obj]) {
				if ((px - OBJECTX[obj]) * (px - OBJECTX[obj]) + (py - OBJECTY[obj]) * (py - OBJECTY[obj]) < (rrr
						* rrr)) {
					return obj;
				}
			}
		}
		return OBJECTNUM; // if nothing caught, tell us that instead.

	} // end sub

	@Override
	public synchronized void keyPressed(KeyEvent e) {
		// handle keystrokes.

		char keycased = e.getKeyChar();
		char keystroke = Character.toLowerCase(keycased);

		// Steering, thrust, torpedoes and easy mode are ignored while overheated, over, paused or
		// under repair. Pause, level skip and restart below still work.
		if (!overheated && !GAMEOVER && !paused && damage == 0) {
			// Direction keys follow the numeric keypad. Each one also sets keystroke to ' ', so it
			// turns and gives one thrust.
			if (keystroke == 'f' || keystroke == '4') {
				direction = 6;
				keystroke = ' ';
			}
			if (keystroke == 'h' || keystroke == '6') {
				direction = 2;
				keystroke = ' ';
			}
			if (keystroke == 't' || keystroke == '8') {
				direction = 0;
				keystroke = ' ';
			}
			if (keystroke == 'b' || keystroke == '2') {
				direction = 4;
				keystroke = ' ';
			}
			if (keystroke == 'y' || keystroke == '9') {
				direction = 1;
				keystroke = ' ';
			}
			if (keystroke == 'n' || keystroke == '3') {
				direction = 3;
				keystroke = ' ';
			}
			if (keystroke == 'v' || keystroke == '1') {
				direction = 5;
				keystroke = ' ';
			}
			if (keystroke == 'r' || keystroke == '7') {
				direction = 7;
				keystroke = ' ';
			}

			// j and k turn 45 degrees without thrust; the wrap keeps direction in 0-7.
			if (keystroke == 'j') {
				direction = direction - 1;
				if (direction == -1) {
					direction = 7;
				}
			}

			if (keystroke == 'k') {
				direction = direction + 1;
				if (direction == 8) {
					direction = 0;
				}
			}

			if ((keystroke == ' ') || (keystroke == 'g') || (keystroke == '5')) {
				vx = vx + VELINC * COSVALS[direction];
				vy = vy - VELINC * SINVALS[direction];
				fuel = Math.max(fuel - FUELACC, 0);
			}
			if (keystroke == 'x') {
				// Only one spaceship torpedo flies at a time. It starts 10 units ahead, with
				// TSPEED added to the ship's velocity.
				if (TTIMELEFT[TSTART] <= 0) {
					// fire torpedo.
					exists[TSTART] = true;
					OBJECTX[TSTART] = x + 10 * COSVALS[direction];
					OBJECTY[TSTART] = y - 10 * SINVALS[direction];
					OBJECTVELX[TSTART] = vx + TSPEED * COSVALS[direction];
					OBJECTVELY[TSTART] = vy - TSPEED * SINVALS[direction];
					TTIMELEFT[TSTART] = TPAUSE;

					fuel = Math.max(fuel - FUELTOR, 0);
				}

			}

			// Capital E only. Any use clears nevereasy until restart, which withholds the high
			// score code.
			if (keycased == 'E') {
				if (easymode) {
					easymode = false;
					BMAXSPEED = BMAXSPEED * 2;
				} else {
					easymode = true;
					nevereasy = false;
					BMAXSPEED = BMAXSPEED / 2;
				}

			}

		}

		if (keystroke == 'p') {
			if (paused) {
				paused = false;
				// Restarting the clock keeps the paused time out of the next step.
				movetime = System.currentTimeMillis();
			} else {
				paused = true;
				callRepaint();
			}
		}
		// Capital F only. Unlike checkrack, this does not respawn goodies.
		if (keycased == 'F') {
			// skip to the next level.
			level++;
			BACCEL = BACCEL * WORSEFACTOR;
			BMAXSPEED = BMAXSPEED * WORSEFACTOR;
			for (int obj = MONSTART; obj < MONSTART + MONNUM; obj++) {
				if (level <= obj - MONSTART) {
					exists[obj] = false;
				} else {
					exists[obj] = true;
				}
			}
		}

		// Capital A restarts at any time; lower-case a only after the game ends.
		if ((keycased == 'A') || ((keycased == 'a') && GAMEOVER)) {
			// restart the game.
			BACCEL = BACCELORIG;
			BMAXSPEED = BMAXSPEEDORIG;

			txscore = tmscore = xscore = mscore = score = 0;
			easymode = paused = overheated = caught = GAMEOVER = false;
			nevereasy = true;
			fuel = MAXFUEL;
			temp = 0;
			scorecode = 0;
			x = 10 * GRIDSP;
			y = 0 * GRIDSP;
			vy = 0;
			vx = 0;
			direction = 0;

			inwhatval = OBJECTNUM;
			damage = 0;

			init(); // re-initialize!!
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	@Override
	public void paint(Graphics g) {

		if (!inwormhole) {
			g.setColor(bordercol);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(bcol);
			g.fillRect(SCREENLEFT, SCREENTOP, SCREENSIDE, SCREENSIDE);

			// the shield region, drawn first:

			g.setColor(OBJECTCOL[ISTART]);
			// World to screen is SCREENMID + world - ship, so the ship always sits at the view
			// centre.
			ix = (int) Math.round((SCREENMIDX + OBJECTX[ISTART] - x));
			iy = (int) Math.round((SCREENMIDY + OBJECTY[ISTART] - y));
			fillcircle(g, ix, iy, OBJECTRAD[ISTART]);

			// grid background on screen:

			g.setColor(gridcol);
			// The ship's offset within its grid cell, less half a cell, so the lines scroll with
			// the ship.
			ix = (int) Math.round(x - GRIDSP * Math.floor(x / GRIDSP) - GRIDSP / 2);
			iy = (int) Math.round(y - GRIDSP * Math.floor(y / GRIDSP) - GRIDSP / 2);
			for (int i = -GRIDNUM; i <= GRIDNUM; i++)
				for (int j = -GRIDNUM; j <= GRIDNUM; j++) {
					g.fillRect(SCREENMIDX - ix + GRIDSP * i, SCREENTOP, GRIDW, SCREENSIDE);
					g.fillRect(SCREENLEFT, SCREENMIDY - iy + GRIDSP * j, SCREENSIDE, GRIDW);
				}

			// objects on screen:

			for (int obj = 0; obj < ISTART; obj++) {
				// Draws only objects within SCREENSIDE plus their radius of the ship. The shield
				// is outside this loop because it was drawn first, under everything.
				if (exists[obj]
						&& ((OBJECTX[obj] - x) * (OBJECTX[obj] - x) + (OBJECTY[obj] - y) * (OBJECTY[obj] - y) < ((SCREENSIDE + OBJECTRAD[obj])
								* (SCREENSIDE + OBJECTRAD[obj])))) {
					g.setColor(OBJECTCOL[obj]);
					ix = (int) Math.round((SCREENMIDX + OBJECTX[obj] - x));
					iy = (int) Math.round((SCREENMIDY + OBJECTY[obj] - y));
					fillcircle(g, ix, iy, OBJECTRAD[obj]);
				}
			} // next obj.
		} else {
			// in wormhole.
			g.setColor(wcol);
			g.fillRect(SCREENLEFT, SCREENTOP, SCREENSIDE, SCREENSIDE);
		}

		// spaceship:
		Polygon thePoly = new Polygon();
		ix = (int) Math.round((SCREENMIDX - ADIST * COSVALS[direction]));
		iy = (int) Math.round((SCREENMIDY + ADIST * SINVALS[direction]));
		thePoly.addPoint(ix, iy);
		ix = (int) Math.round((SCREENMIDX - BDIST * COSVALS[direction] + SDIST * SINVALS[direction]));
		iy = (int) Math.round((SCREENMIDY + BDIST * SINVALS[direction] + SDIST * COSVALS[direction]));
		thePoly.addPoint(ix, iy);
		ix = (int) Math.round((SCREENMIDX + FDIST * COSVALS[direction]));
		iy = (int) Math.round((SCREENMIDY - FDIST * SINVALS[direction]));
		thePoly.addPoint(ix, iy);
		ix = (int) Math.round((SCREENMIDX - BDIST * COSVALS[direction] - SDIST * SINVALS[direction]));
		iy = (int) Math.round((SCREENMIDY + BDIST * SINVALS[direction] - SDIST * COSVALS[direction]));
		thePoly.addPoint(ix, iy);
		ix = (int) Math.round((SCREENMIDX - ADIST * COSVALS[direction]));
		iy = (int) Math.round((SCREENMIDY + ADIST * SINVALS[direction]));
		thePoly.addPoint(ix, iy);
		g.setColor(scol);
		g.fillPolygon(thePoly);

		// border:

		g.setColor(bordercol);
		// Drawn after the objects to cover the parts of circles outside the view square.
		g.fillRect(0, 0, SCREENLEFT + SCREENSIDE, SCREENTOP); // top
		g.fillRect(0, SCREENTOP + SCREENSIDE, SCREENLEFT + SCREENSIDE,
				getHeight() - SCREENTOP - SCREENSIDE); // bottom
		g.fillRect(SCREENLEFT + SCREENSIDE, 0, getWidth() - SCREENLEFT - SCREENSIDE, getHeight()); // right

		// long range scanner:

		g.fillRect(0, SCREENTOP, SCREENLEFT, SCREENSIDE); // left
		g.setColor(lrcol);
		fillcircle(g, LRMIDX, LRMIDY, LRRAD);

		// The scanner shows nothing while the ship is inside the shield. Objects centred inside it
		// are hidden, though the shield itself always shows.
		if ((x - OBJECTX[ISTART]) * (x - OBJECTX[ISTART])
				+ (y - OBJECTY[ISTART]) * (y - OBJECTY[ISTART]) > OBJECTRAD[ISTART]
						* OBJECTRAD[ISTART]) {
			// outside the shield region.
			for (int obj = 0; obj < OBJECTNUM; obj++) {
				if (OBJECTDESC[obj] == 'i' || (OBJECTX[obj] - OBJECTX[ISTART])
						* (OBJECTX[obj] - OBJECTX[ISTART])
						+ (OBJECTY[obj] - OBJECTY[ISTART])
								* (OBJECTY[obj] - OBJECTY[ISTART]) > OBJECTRAD[ISTART] * OBJECTRAD[ISTART]) {
					double distance = Math.sqrt((OBJECTX[obj] - x) * (OBJECTX[obj] - x)
							+ (OBJECTY[obj] - y) * (OBJECTY[obj] - y)); // distance to this guy.
					// distance * (1 - r/distance) is the distance to the object's near edge.
					if (exists[obj]
							&& (distance * (1 - OBJECTRAD[obj] / distance) < LRMAXDIST)) {
						// not too far to appear on LR, so draw.
						g.setColor(OBJECTCOL[obj]);
						// Plotted at the near edge, scaled by LRSCALE. Unscaled, an object 2000
						// away with radius 100 lands 38 px from the centre.
						double tmpx = LRSCALE * (OBJECTX[obj] - x) * (1 - OBJECTRAD[obj] / distance);
						double holdx = tmpx;
						double tmpy = LRSCALE * (OBJECTY[obj] - y) * (1 - OBJECTRAD[obj] / distance);
						double holdy = tmpy;
						lrr = LROBJRAD;
						if (OBJECTDESC[obj] == 'p' || OBJECTDESC[obj] == 'i') {
							// big objects are drawn larger, clipped to the LR circle.
							double lrdistance = Math.sqrt(tmpx * tmpx + tmpy * tmpy);
							// A planet or the shield spans from its near edge to 0.04*radius
							// further (twice LRSCALE, so true size), cut at LRRAD + 1. Unscaled,
							// for planet index 0 with the ship 4000 from its centre: near edge 40,
							// far end min(81, 120) = 81, so radius 21 centred 60.5 out.
							lrendtarget = idmin(LRRAD + 1,
									lrdistance + 0.04 * OBJECTRAD[obj]);
							tmpx = tmpx * 0.5 * (1 + lrendtarget / lrdistance);
							tmpy = tmpy * 0.5 * (1 + lrendtarget / lrdistance);
							lrr = (int) Math.round(.5 * (lrendtarget - lrdistance));
							if (lrr < LROBJRAD) {
								// too small: draw with LROBJRAD at the edge instead.
								lrr = LROBJRAD;
								tmpx = holdx * (LRRAD + 1 - LROBJRAD) / lrdistance;
								tmpy = holdy * (LRRAD + 1 - LROBJRAD) / lrdistance;
							}
						}
						lrx = (int) Math.round(LRMIDX + tmpx);
						lry = (int) Math.round(LRMIDY + tmpy);

						fillcircle(g, lrx, lry, lrr);
					} else { // draw planets and stations at the edge when distant.
						if (((obj == 0) && (distance < LRMAXDIST0))
								|| ((obj == 1) && (distance < LRMAXDIST1))
								|| (OBJECTDESC[obj] == 's') && exists[obj] && (distance < LRMAXDISTs)) {
							g.setColor(OBJECTCOL[obj]);
							// Beyond scanner range, planets and stations within their own limits
							// sit on the rim. Unscaled, 3750*0.0202 ≈ 75.8 px out, against LRRAD -
							// LROBJRAD = 75.
							ix = (int) Math
									.round(LRMIDX + 0.0202 * (OBJECTX[obj] - x) * LRMAXDIST / distance);
							iy = (int) Math
									.round(LRMIDY + 0.0202 * (OBJECTY[obj] - y) * LRMAXDIST / distance);

							fillcircle(g, ix, iy, LROBJRAD);
						}
					}
				}
			} // next obj

			// spaceship and its velocity line:

			g.setColor(scol);
			fillcircle(g, LRMIDX, LRMIDY, LROBJRAD);

			// Speed 160 with LRRAD 80 gives 2, halving the line to 80 px; slower ships get a line
			// as long as their speed.
			double divconst = Math.sqrt(vx * vx + vy * vy) / LRRAD; // for line endpoint.

			// draw line:
			divconst = Math.max(divconst, 1.0); // keep the line inside the LR circle.
			ix = (int) Math.round(vx / divconst);
			iy = (int) Math.round(vy / divconst);
			g.drawLine(LRMIDX, LRMIDY, (LRMIDX + ix), (LRMIDY + iy));

		}

		// text stuff:

		g.setColor(txtcol);
		// Only the first matching status shows, in this priority.
		if (paused) {
			g.drawString("  [PAUSED]", TXTX, TXTY + 0 * TXTYINC);
		} else if (caught) {
			g.drawString("CAUGHT!!", TXTX, TXTY + 0 * TXTYINC);
		} else if (fuel == 0) {
			g.drawString("OUT OF FUEL!", TXTX, TXTY + 0 * TXTYINC);
		} else if (overheated) {
			g.drawString("OVERHEATED!", TXTX, TXTY + 0 * TXTYINC);
		} else if (damage > 0) {
			g.drawString("REPAIR TIME = " + ceiling(damage / 1000.0), TXTX, TXTY + 0 * TXTYINC);
		} else if (OBJECTDESC[inwhatval] == 's') {
			g.drawString("  Docked.", TXTX, TXTY + 0 * TXTYINC);
		} else if (OBJECTDESC[inwhatval] == 'p') {
			g.drawString("  Landed.", TXTX, TXTY + 0 * TXTYINC);
		} else if (easymode) {
			g.drawString("  (easy mode)", TXTX, TXTY + 0 * TXTYINC);
		}
		// Moving goodies count 2 each; green goodies and blobs count 5.
		g.drawString("score = " + score + "+" + (2 * mscore + 5 * xscore) + " = "
				+ (score + 2 * mscore + 5 * xscore), TXTX, TXTY + 2 * TXTYINC);
		g.drawString("destroyed = " + (2 * tmscore + 5 * txscore), TXTX,
				TXTY + 11 * TXTYINC / 4);
		if (fuel < FUELWARNING) { // almost out of fuel!
			g.drawString("FUEL = " + ceiling(fuel), TXTX, TXTY + 4 * TXTYINC);
		} else {
			g.drawString("fuel = " + ceiling(fuel), TXTX, TXTY + 4 * TXTYINC);
		}
		if (temp > TEMPWARNING || overheated) { // overheating!
			g.drawString("TEMP = " + Math.round(temp), TXTX, TXTY + 5 * TXTYINC);
		} else {
			g.drawString("temp = " + Math.round(temp), TXTX, TXTY + 5 * TXTYINC);
		}

		g.drawString("pos = (" + Math.round(x / GRIDSP) + ", " + Math.round(-y / GRIDSP) + ")", TXTX,
				TXTY + 7 * TXTYINC);
		// Velocity is shown in tenths with y flipped, so vx = 37.6 shows as 3.8.
		g.drawString(
				"vel = (" + (Math.round(vx) / 10.0) + ", " + (Math.round(-vy) / 10.0) + ")",
				TXTX, TXTY + 8 * TXTYINC);
		iy = (int) Math.round(PANELHEIGHT - 20.0 * SCALE);
		// A code appears only at game over, with easy mode unused since the last restart and a
		// total of at least MINHIGHSCORE.
		if (GAMEOVER && nevereasy && (tmpscore = score + 2 * mscore + 5 * xscore) >= MINHIGHSCORE) {
			// Zero means not yet computed, so the code stays fixed over later repaints until a
			// restart clears it. For a total of 50, the score part is 50³ - 2·50² + 7·50 = 120350.
			if (scorecode == 0) {
				// high score code depends on the score and today's date.
				LocalDate today = LocalDate.now();
					scorecode = tmpscore * tmpscore * tmpscore
							- 2 * tmpscore * tmpscore + 7 * tmpscore + 310
								* today.getMonthValue() + 10 * today.getDayOfMonth() - 3;
			}
			g.drawString("HIGH SCORE CODE " + scorecode + ". Email to scores@game.example.",
					PANELWIDTH / 32, iy);
		} else {
			g.drawString("SPACE TAG, by Jordan Miller", PANELWIDTH / 4, iy);
		}
		g.drawString("LEVEL: " + level, TXTX + 30, iy);
	} // end sub.

	@Override
	public synchronized void run() {
		// one step of the game: move everything, then repaint.

		try {
			// This wait, not the executor period, sets the game's pace. It lets go of the lock,
			// so keystrokes (a restart too) land between steps, never inside one.
			wait(20 + 100 * truthval(GAMEOVER || paused));
			// longer delay when paused or over.
		} catch (InterruptedException e) {
		}

		if (!paused && !GAMEOVER) {
			currtime = System.currentTimeMillis();
			// movetime starts at 0, so the first step would span the whole epoch. The cap also
			// bounds the jump after any slow step.
			movetimediff = Math.min(currtime - movetime, 500); // cap the time step.

			movetime = currtime;

			double slowdownfactor;

			damage = Math.max(0.0, damage - movetimediff); // spaceship is damaged, recovers over time.
			// 0.999 for a 20 ms step; it damps blob and monster velocities.
			slowdownfactor = 1.0 - movetimediff / 20000.0;

			blobsizecounter = blobsizecounter + (blobsign * movetimediff); // counter oscillates between 0 and 1000.
			// Reflecting at the limits keeps a triangle wave: 990 plus a 30 ms step gives 1020,
			// folded to 980 and counting down.
			if (blobsizecounter > 1000) {
				blobsizecounter = 2000 - blobsizecounter;
				blobsign = -1;
			}
			if (blobsizecounter < 0) {
				blobsizecounter = -blobsizecounter;
				blobsign = 1;
			}

			// beenoutofhole turns true only once the ship is outside every wormhole, so arriving
			// beside the partner cannot trigger a jump straight back.
			if (!inwormhole && (inwhat(x, y) == OBJECTNUM || OBJECTDESC[inwhat(x, y)] != 'w')) {
				beenoutofhole = true;
			}

			SPXangle = SPXangle + SPXav * movetimediff;

			OBJECTX[SPX] = OBJECTX[HSTART] + SPXrad * Math.cos(SPXangle);
			OBJECTY[SPX] = OBJECTY[HSTART] + SPXrad * Math.sin(SPXangle);

			// Applies only while inwhatval names no object, and never in easy mode. The (x - X)/r³
			// form is a pull of G/r² toward each body.
			if ((OBJECTDESC[inwhatval] == 'n') && !easymode) {
				// gravity of the planets and the black hole.
				r3 = Math.pow((x - OBJECTX[0]) * (x - OBJECTX[0]) + (y - OBJECTY[0]) * (y - OBJECTY[0]),
						1.5); // distance cubed.
				vx = vx - GRAVCONST * movetimediff * (x - OBJECTX[0]) / r3;
				vy = vy - GRAVCONST * movetimediff * (y - OBJECTY[0]) / r3;
				r3 = Math.pow((x - OBJECTX[1]) * (x - OBJECTX[1]) + (y - OBJECTY[1]) * (y - OBJECTY[1]),
						1.5); // distance cubed again.
				vx = vx - GRAVCONST1 * movetimediff * (x - OBJECTX[1]) / r3;
				vy = vy - GRAVCONST1 * movetimediff * (y - OBJECTY[1]) / r3;
				for (int index = HSTART; index < HSTART + HNUM; index++) {
					r3 = Math.pow((x - OBJECTX[index]) * (x - OBJECTX[index])
							+ (y - OBJECTY[index]) * (y - OBJECTY[index]), 1.5); // distance cubed again.
					vx = vx - GRAVCONSTh * movetimediff * (x - OBJECTX[index]) / r3;
					vy = vy - GRAVCONSTh * movetimediff * (y - OBJECTY[index]) / r3;
				} // next index
			}

			if (OBJECTDESC[inwhatval] == 's') {
				// 0.05 per ms, so an empty tank refills in 20 seconds.
				fuel = Math.min(fuel + FUELFILL * movetimediff, MAXFUEL); // refuel at space stations.
				temp = Math.max(temp - STNCOOLCONST * temp * movetimediff, 0); // and cool down.
			} else {
				// 0.001 per ms is one fuel unit per second of flight.
				fuel = Math.max(fuel - FUELLIFE * movetimediff, 0);
				// heating:
				temp = temp + movetimediff * (-COOLCONST * temp + HEATCONST * (vx * vx + vy * vy)); // simple model of cooling/heating.
				temp = Math.max(temp, 0); // bottom out at zero if necessary.
			}

			if (temp > MAXTEMP) {
				overheated = true;
			}
			if (overheated) {
				// Speed is divided by 1.5 per second of game time.
				vx /= Math.pow(OVERHEATDIV, movetimediff / 1000.0); // slow down until cooled off.
				vy /= Math.pow(OVERHEATDIV, movetimediff / 1000.0);
				fuel = Math.max(
						fuel - movetimediff * Math.sqrt(vx * vx + vy * vy) * OVERHEATCOST, 0);
				// The state clears only below OKAYTEMP 600, not below MAXTEMP, so it lasts until
				// the ship has cooled well.
				if (temp < OKAYTEMP) {
					overheated = false;
				}
			}

			if (fuel == 0) {
				GAMEOVER = true;
			}

			// inwhatval is recomputed here only while the ship moves, so a stopped ship keeps its
			// landed or docked state.
			if ((vx != 0) || (vy != 0)) {
				x = x + C * movetimediff * vx;
				y = y + C * movetimediff * vy;

				inwhatval = inwhat(x, y); // OBJECTNUM for nothing.

				// After the stop below, inwhatval still names the planet or station, and it is not
				// recomputed while the ship is still. The ship then counts as landed or docked:
				// gravity is skipped and stations refuel it until thrust moves it off.
				if ((OBJECTDESC[inwhatval] == 'p') || (OBJECTDESC[inwhatval] == 's')) { // hit a planet/station.
					// back out to the first free point, then stop.
					divconst = Math.max(1.0, Math.sqrt(vx * vx + vy * vy));
					while (inwhat(x, y) < OBJECTNUM) {
						x = x - (vx / divconst);
						y = y - (vy / divconst);
					}
					if (!easymode) { // easy mode -- no damage
						// Repair time in ms is zero up to speed 50, then 200*speed - 10000, capped
						// at 15000. For example, speed 60 gives 2000 ms.
						damage = Math.max(0, Math.min(15000, 200 * divconst - 10000));
					}
					vy = 0;
					vx = 0;
				}

				if ((OBJECTDESC[inwhatval] == 'w')) { // in wormhole.
					if (!GAMEOVER && beenoutofhole) {
						inwormhole = true;
						callRepaint();
						try {
							// Sleeps on the game thread and keeps the lock, so nothing moves and
							// keystrokes wait while the wormhole screen shows.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}

						// step back out of the wormhole, then jump to the opposite point.
						x = x - C * movetimediff * vx;
						y = y - C * movetimediff * vy;
						// Mirroring through the origin lands the ship just outside the partner
						// wormhole.
						x = -x;
						y = -y;

						beenoutofhole = false; // avoids jumping straight back.
						inwormhole = false;
						// Restarts the step clock so the 2 s sleep is not counted as flight time.
						movetime = System.currentTimeMillis();
					}
				}

				// checkrack must follow the increment, since it tests for a multiple of ten.
				if (OBJECTDESC[inwhatval] == 'g') { // hit a good one!
					exists[inwhatval] = false;
					OBJECTY[inwhatval] = OBJECTX[inwhatval] = 0;
					score++;
					checkrack();
				}

				if (OBJECTDESC[inwhatval] == 'm') {
					exists[inwhatval] = false;
					OBJECTX[inwhatval] = OBJECTY[inwhatval] = 0;
					if (mgoodiecode[inwhatval] == 2) {
						xscore++;
					} else {
						mscore++;
					}
				}

				if (OBJECTDESC[inwhatval] == 'x') {
					exists[inwhatval] = false;
					OBJECTX[inwhatval] = OBJECTY[inwhatval] = 0;
					xscore++;
				}

			} // if (vx != 0) || (vy != 0)

			for (int obj = BSTART; obj < BSTART + BNUM; obj++) {
				if (FROZENTIME[obj] > 0) {
					OBJECTCOL[obj] = frozencol;
					FROZENTIME[obj] = FROZENTIME[obj] - movetimediff;
				} else {
					FROZENTIME[obj] = 0;
					OBJECTCOL[obj] = Color.black;
					distance = Math.sqrt((x - OBJECTX[obj]) * (x - OBJECTX[obj])
							+ (y - OBJECTY[obj]) * (y - OBJECTY[obj]));
					distance = Math.max(distance, 1.0); // avoids dividing by zero.
					// BINPROB is per ms, so the chance grows with the step length.
					if ((distance < BHUNTRANGE) || (Math.random() < BINPROB * movetimediff)) {
						// start hunting -- when spaceship gets close OR sometimes at random.
						hunting[obj] = true;
					}
					if (distance > SCREENSIDE) {
						// spaceship outside screen: maybe stop hunting.
						if ((Math.random() < BOUTPROB * movetimediff)
								|| (Math.sqrt(x * x + y * y) > BHUNTRANGE * (obj + 1 - BSTART) * (obj + 1 - BSTART))) {
							// The hunt also ends when the ship is farther from the origin than
							// BHUNTRANGE times 1, 4 or 9 (hunters 7, 8, 9), so later hunters
							// follow farther out.
							hunting[obj] = false;
						}
					}
					if (hunting[obj]) {
						// aim a little ahead of the spaceship.
						targx = x + C * BTIMEAHEAD * (vx - OBJECTVELX[obj]);
						targy = y + C * BTIMEAHEAD * (vy - OBJECTVELY[obj]);
					} else {
						// A hunter that is not hunting heads back to the origin.
						targy = targx = 0;
					}
					// accelerate toward targx, targy (either spaceship or origin).
					double accelx = BACCEL * movetimediff * (targx - OBJECTX[obj])
							/ distance;
					double accely = BACCEL * movetimediff * (targy - OBJECTY[obj])
							/ distance;
					// The push is divided by the distance to the ship, not to the target, so while
					// hunting it is about BACCEL per ms.
					OBJECTVELX[obj] = OBJECTVELX[obj] + accelx;
					OBJECTVELY[obj] = OBJECTVELY[obj] + accely;

					speed = Math.sqrt(OBJECTVELX[obj] * OBJECTVELX[obj]
							+ OBJECTVELY[obj] * OBJECTVELY[obj]);
					if (speed > BMAXSPEED) {
						// cut back if above BMAXSPEED.
						OBJECTVELX[obj] = OBJECTVELX[obj] / speed * BMAXSPEED;
						OBJECTVELY[obj] = OBJECTVELY[obj] / speed * BMAXSPEED;
					}
				}
				// new position.
				targx = OBJECTX[obj] + C * movetimediff * OBJECTVELX[obj];
				targy = OBJECTY[obj] + C * movetimediff * OBJECTVELY[obj];
				double tmpx = OBJECTX[obj];
				double tmpy = OBJECTY[obj];
				OBJECTY[obj] = OBJECTX[obj] = 0; // to ensure self collision not interfered with.
				// Hunters pass through the shield region but stop at anything else.
				if ((inwhat(targx, targy) == OBJECTNUM || OBJECTDESC[inwhat(targx, targy)] == 'i')) {
					OBJECTX[obj] = targx;
					OBJECTY[obj] = targy;
				} else {
					// crashed: stay and veer off sideways.
					OBJECTX[obj] = tmpx;
					OBJECTY[obj] = tmpy;
					tmpsgn = 2.0 * Math.random() - 1; // random between -1 and 1.
					// The sideways speed is at most BCRASHROT*BACCEL, 400*0.05 = 20 at the start,
					// equal to BMAXSPEEDORIG. MINBCDIST reduces it when the ship is close.
					distance = Math.max(distance, MINBCDIST);
					OBJECTVELX[obj] = BCRASHROT * BACCEL * tmpsgn * (y - OBJECTY[obj]) / distance;
					OBJECTVELY[obj] = -BCRASHROT * BACCEL * tmpsgn * (x - OBJECTX[obj]) / distance;
					if (FROZENTIME[obj] > 0) {
						OBJECTVELX[obj] = OBJECTVELY[obj] = 0;
					}
				}
			} // next obj.

			for (int obj = 20; obj < 29; obj++) {
				// the moving goodies.
				if (exists[obj]) {
					if (mgoodiecode[obj] < 2) {
						// orbiting a planet.
						double holdx = OBJECTX[obj];
						double holdy = OBJECTY[obj];
						OBJECTY[obj] = OBJECTX[obj] = 0;
						// A random kick with 1/20 damping per step, so the goodie wanders back and
						// forth along its orbit.
						mgoodieanglevel[obj] = mgoodieanglevel[obj]
								+ movetimediff * (Math.random() - 0.5)
								- mgoodieanglevel[obj] / 20.0;
						mgoodieangle[obj] = mgoodieangle[obj] + 0.000001 * movetimediff
								* mgoodieanglevel[obj];
						// A blocked orbit spot leaves the goodie where it was.
						targx = OBJECTX[mgoodiecode[obj]]
								+ (OBJECTRAD[mgoodiecode[obj]] + 2) * Math.cos(mgoodieangle[obj]);
						targy = OBJECTY[mgoodiecode[obj]]
								+ (OBJECTRAD[mgoodiecode[obj]] + 2) * Math.sin(mgoodieangle[obj]);
						if (inwhat(targx, targy) == OBJECTNUM) {
							OBJECTX[obj] = targx;
							OBJECTY[obj] = targy;
						} else {
							OBJECTX[obj] = holdx;
							OBJECTY[obj] = holdy;
						}
					} else {
						// A blob's radius runs from GOODIERAD to 6*GOODIERAD with the triangle
						// counter, in integer maths. GOODIERAD 5 and counter 500 give 5 + 12 = 17.
						if (mgoodiecode[obj] == 2) {
							// pulsing blob on a random walk, drifting toward the origin.
							OBJECTRAD[obj] = GOODIERAD + 5 * GOODIERAD * (int) blobsizecounter / 1000;
							OBJECTVELX[obj] = OBJECTVELX[obj] + level * MONACC * rr.nextGaussian()
									- MONDRIFT * OBJECTX[obj];
							OBJECTVELY[obj] = OBJECTVELY[obj] + level * MONACC * rr.nextGaussian()
									- MONDRIFT * OBJECTY[obj];
							OBJECTVELX[obj] = slowdownfactor * OBJECTVELX[obj];
							OBJECTVELY[obj] = slowdownfactor * OBJECTVELY[obj];
							double holdx = OBJECTX[obj];
							double holdy = OBJECTY[obj];
							targx = OBJECTX[obj] + C * movetimediff * OBJECTVELX[obj];
							targy = OBJECTY[obj] + C * movetimediff * OBJECTVELY[obj];
							OBJECTY[obj] = OBJECTX[obj] = 0;
							if (inwhat(targx, targy) == OBJECTNUM) {
								OBJECTX[obj] = targx;
								OBJECTY[obj] = targy;
							} else {
								OBJECTX[obj] = holdx;
								OBJECTY[obj] = holdy;
								OBJECTVELX[obj] = -0.8 * OBJECTVELX[obj];
								OBJECTVELY[obj] = -0.8 * OBJECTVELY[obj]; // damped.
							}
						}
					}
					// Goodies that drift onto the ship are collected even when it is still, using
					// their plain radius.
					if ((x - OBJECTX[obj]) * (x - OBJECTX[obj])
							+ (y - OBJECTY[obj]) * (y - OBJECTY[obj]) <= (OBJECTRAD[obj]
									* OBJECTRAD[obj])) {
						exists[obj] = false; // hit a moving good one!
						OBJECTX[obj] = OBJECTY[obj] = 0;

						if (mgoodiecode[obj] == 2) {
							xscore++;
						} else {
							mscore++;
						}
					}
				}
			} // next obj.

			for (int obj = TSTART; obj < TSTART + TNUM; obj++) {
				// move and explode torpedoes; only the spaceship's torpedo can kill monsters.
				checktorpedo(obj, obj == TSTART);

			} // next one.

			// colour management for the 3 monsters:
			for (int k = 0; k < 3; k++) {
				// All monsters share one colour, each channel stepping by -20 to +19 and kept
				// within 125-255.
				tmpcol = MONCOL[k] - 20 + (int) (40 * Math.random());
				if (tmpcol <= 255 && tmpcol >= 125) {
					MONCOL[k] = tmpcol;
				}
			}

			for (int obj = MONSTART; obj < MONSTART + MONNUM; obj++) {
				if (exists[obj]) {
					OBJECTCOL[obj] = new Color(MONCOL[0], MONCOL[1], MONCOL[2]);

					// Radius jitter runs from -2 to +1, kept between MONRAD/2 and MONRAD.
					tmprad = OBJECTRAD[obj] - 2 + (int) (4 * Math.random());
					if (tmprad <= MONRAD && tmprad >= MONRAD / 2) {
						OBJECTRAD[obj] = tmprad;
					}

					// random walk with drift toward the spaceship.
					OBJECTVELX[obj] = OBJECTVELX[obj] + rr.nextGaussian() * MONACC
							- MONDRIFT * (OBJECTX[obj] - x);
					OBJECTVELY[obj] = OBJECTVELY[obj] + rr.nextGaussian() * MONACC
							- MONDRIFT * (OBJECTY[obj] - y);
					OBJECTVELX[obj] = slowdownfactor * OBJECTVELX[obj];
					OBJECTVELY[obj] = slowdownfactor * OBJECTVELY[obj];
					double tmpx = OBJECTX[obj];
					double tmpy = OBJECTY[obj]; // old position, restored on collision.
					targx = tmpx + C * movetimediff * OBJECTVELX[obj];
					targy = tmpy + C * movetimediff * OBJECTVELY[obj];
					OBJECTY[obj] = OBJECTX[obj] = 0;
					if (inwhat(targx, targy) == OBJECTNUM || OBJECTDESC[inwhat(targx, targy)] == 'i') {
						OBJECTX[obj] = targx;
						OBJECTY[obj] = targy;

					} else { // bounce 'em back...
						OBJECTX[obj] = tmpx;
						OBJECTY[obj] = tmpy;
						OBJECTVELX[obj] = -0.5 * OBJECTVELX[obj]; // damped.
						OBJECTVELY[obj] = -0.5 * OBJECTVELY[obj];
					}

					// monster fires a torpedo now and then.
					tindex = TSTART + 1 + (obj - MONSTART);
					// Monster 40 uses torpedo 37, 41 uses 38 and 42 uses 39; torpedo 36 stays the
					// spaceship's.
					if ((TTIMELEFT[tindex] <= 0) && !easymode) {
						// The chance per step is level*dt*0.0006, about 0.6 shots per second at
						// level 1 once the torpedo is free.
						if (Math.random() < level * movetimediff * MONFIREPROB) {
							// aim at the closest existing object nearer than the spaceship.

							mindistsq = (x - OBJECTX[obj]) * (x - OBJECTX[obj])
									+ (y - OBJECTY[obj]) * (y - OBJECTY[obj]);
							mindistind = -1;
							// Aims at the nearest existing object, other than monsters and the
							// shield, whose centre is nearer than the ship; otherwise at the ship.
							for (int k = 0; k < OBJECTNUM; k++) {
								if (exists[k] && OBJECTDESC[k] != 'M' && OBJECTDESC[k] != 'i') {
									if ((distsq = (OBJECTX[k] - OBJECTX[obj]) * (OBJECTX[k] - OBJECTX[obj])
											+ (OBJECTY[k] - OBJECTY[obj]) * (OBJECTY[k] - OBJECTY[obj])) < mindistsq) {
										mindistsq = distsq;
										mindistind = k;
									}
								}
							} // next k.
							exists[tindex] = true;
							if (mindistind == -1) {
								tmpx = x - OBJECTX[obj];
								tmpy = y - OBJECTY[obj]; // fire at spaceship.
							} else {
								tmpx = OBJECTX[mindistind] - OBJECTX[obj];
								tmpy = OBJECTY[mindistind]
										- OBJECTY[obj];
							}
							angx = tmpx / (Math.sqrt(tmpx * tmpx + tmpy * tmpy));
							angy = tmpy / (Math.sqrt(tmpx * tmpx + tmpy * tmpy));
							OBJECTVELX[tindex] = TSPEED * angx;
							OBJECTVELY[tindex] = TSPEED * angy;
							// Starts 5 units beyond the monster's edge along the aim, clear of the
							// monster firing it.
							OBJECTX[tindex] = OBJECTX[obj] + (OBJECTRAD[obj] + 5) * angx; // a bit outside the monster.
							OBJECTY[tindex] = OBJECTY[obj] + (OBJECTRAD[obj] + 5) * angy;
							TTIMELEFT[tindex] = TPAUSE;
						}
					}

				}
			} // next obj

			if (!caught) {
				// Touching a hunter or the black hole ends the game; caught stays set until
				// restart.
				caught = (caught || (OBJECTDESC[inwhat(x, y)] == 'b')
						|| (OBJECTDESC[inwhat(x, y)] == 'h'));
			}

			if (caught) {
				GAMEOVER = true;
			}

		} // if paused or GAMEOVER
		callRepaint();
	} // end sub

	public int sign(double value) {
		if (value == 0.0) {

			return 0;
		} else {

			return (int) Math.round(value / Math.abs(value));
		}
	} // end sub

	/**
	 * Starts the game loop, running this panel every 16 milliseconds.
	 **/
	public void start() {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		// A single thread runs the steps, so they never overlap. Each step waits at least 20 ms,
		// so runs start late and that wait, not the 16 ms period, sets the pace. An uncaught
		// exception in run() cancels all later runs.
		executor.scheduleAtFixedRate(this, 0, 16, TimeUnit.MILLISECONDS);
	}

	/**
	 * Converts a boolean to an int.
	 * 
	 * @param flag
	 * @return int (1 or 0)
	 **/
	public int truthval(boolean flag) {
		if (flag) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Allows double-buffering.
	 **/
	@Override
	public void update(Graphics g) {
		paint(holdGraphics);
		g.drawImage(holdImage, 0, 0, this);
	}

}
