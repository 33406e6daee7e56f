package ca.belredex.jeff.spacetag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.lang.reflect.Field;

import javax.swing.JFrame;

import org.junit.Test;

public class SpaceTagAppTest {

	/**
	 * The one reflection helper: reads, or with a value sets, a private field of the panel.
	 */
	static Object get(SpaceTagApp app, String name) throws Exception {
		return field(name).get(app);
	}

	static void set(SpaceTagApp app, String name, Object value) throws Exception {
		field(name).set(app, value);
	}

	private static Field field(String name) throws Exception {
		Field field = SpaceTagApp.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void startOpensTheWindowAndTheLoopRunsTheGame() throws Exception {
		SpaceTagApp.main(new String[0]);
		JFrame frame = null;
		SpaceTagApp app = null;
		long deadline = System.currentTimeMillis() + 5000;
		while (app == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && f instanceof JFrame && "Space Tag".equals(f.getTitle())
						&& ((JFrame) f).getContentPane().getComponent(0) instanceof SpaceTagApp) {
					frame = (JFrame) f;
					app = (SpaceTagApp) frame.getContentPane().getComponent(0);
				}
			}
		}
		assertNotNull("no Space Tag window", app);
		try {
			assertEquals(800, frame.getWidth());
			// The loop started by start() burns fuel and lets gravity pull the resting ship
			// toward planet 0 at the origin, left of the start point.
			while ((double) get(app, "fuel") == 1000 && System.currentTimeMillis() < deadline + 2000) {
				Thread.sleep(50);
			}
			assertTrue((double) get(app, "fuel") < 1000);
			assertTrue((double) get(app, "vx") < 0);
		} finally {
			frame.dispose();
		}
	}
}
