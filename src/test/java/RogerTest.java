/*
 * Drives the Roger MIDlet inside MicroEmulator's headless phone and checks its forms, canvas and
 * ball engine by reading and writing private fields through reflection. startPhone launches the
 * phone once and caches the MIDlet, its Display and its game canvas in static fields that every
 * test shares. The numbered steps depend on name order, because each one leaves the phone on the
 * screen the next expects: the opening form, then the canvas, then the results form. Helpers fire
 * commands straight at the MIDlet's CommandListener, inject key presses through the display access
 * and poll conditions with a ten-second limit. Under NAME_ASCENDING, okRefuses… and respawned…
 * sort before step1, so they run first, each on an engine instance it builds itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Roger in MicroEmulator's headless phone, once for the class, and plays it as a user does.
 * The steps of play run in name order on that one MIDlet; Exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RogerTest {
    /**
     * These fields are static because JUnit creates a new RogerTest for each test method, and
     * every step must reach the same running MIDlet.
     */
    static MIDlet midlet;
    static Display display;
    static Canvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[] {"Roger"});
        // The MIDlet may not be current yet when main returns, so this polls for it instead of
        // reading it once.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = (Display) get(midlet, "display");
        // animationCanvas is read only after wasLoaded turns true, so it is read once loading has
        // finished.
        waitFor("loading to end", () -> (Boolean) get(midlet, "wasLoaded"));
        canvas = (Canvas) get(midlet, "animationCanvas");
    }

    @Test
    public void step1Launch() throws Exception {
        waitFor("the opening form", () -> display.getCurrent() != null && display.getCurrent() == get(midlet, "openingForm"));
        Form opening = (Form) display.getCurrent();
        Gauge gauge = (Gauge) get(midlet, "gauge");
        // After loading, the gauge is expected to stand at 7.
        assertEquals(7, gauge.getValue());
        assertEquals(gauge, ((Form) get(midlet, "loadingForm")).get(0));
        // Every animation frame in img must have loaded, so none may be null.
        for (Object frame : (Object[]) get(midlet, "img")) assertNotNull(frame);
        assertEquals(get(midlet, "rogerImg"), ((ImageItem) opening.get(0)).getImage());
        assertTrue(((StringItem) opening.get(1)).getText().contains("MIDLETWORKS"));
        assertNotNull(opening.getTicker());
    }

    @Test
    public void step2Help() throws Exception {
        command("helpCommand", "openingForm");
        Form help = (Form) get(midlet, "helpForm");
        waitFor("the help form", () -> display.getCurrent() == help);
        assertTrue(((StringItem) help.get(0)).getText().contains("arrow keys"));
        command("backCommand", "helpForm");
        waitFor("the opening form again", () -> display.getCurrent() == get(midlet, "openingForm"));
    }

    @Test
    public void step3Play() throws Exception {
        play("startCommand", "openingForm");
        // This holds the Location object itself, one of those that play just parked at y -100000,
        // so later reads see its y change.
        Object ball = Array.get(get(get(canvas, "ballsEngine"), "vec"), 0);
        int y = (Integer) get(ball, "y");
        int frame = (Integer) get(canvas, "currentImg");
        // A rise of at least 10 pixels means at least two of Location.tick's 5-pixel steps, for
        // example from -100000 to -99990.
        waitFor("the balls to fall", () -> (Integer) get(ball, "y") >= y + 10);
        // currentImg comes back as a boxed Integer, so it is compared with equals and not with ==.
        waitFor("Roger's frame to change", () -> !get(canvas, "currentImg").equals(frame));
    }

    @Test
    public void step4Move() throws Exception {
        int x = x();
        press(Canvas.RIGHT, 1);
        // Each key press is expected to move Roger by exactly 5 pixels.
        assertEquals(x + 5, x());
        press(Canvas.LEFT, 1);
        assertEquals(x, x());
        press(Canvas.RIGHT, 40);
        // Forty presses ask for 200 pixels, so Roger must stop at the clamp: within one 5-pixel
        // step of width-20 without passing it. On a 176-wide screen that means 152 to 156.
        assertTrue(x() + " past width-20", x() <= canvas.getWidth() - 20 && x() > canvas.getWidth() - 25);
        press(Canvas.LEFT, 40);
        // On the way back he must end in 0..4, stopped by the left edge rather than pushed below
        // it.
        assertTrue(x() + " below 0", x() >= 0 && x() < 5);
    }

    @Test
    public void step5RoundEnd() throws Exception {
        // A ball beside Roger's hit area, falling; two steps right put him under it.
        ball(x() + 25);
        press(Canvas.RIGHT, 2);
        waitFor("the score form", () -> display.getCurrent() == get(midlet, "resultsForm"));
        Form results = (Form) get(midlet, "resultsForm");
        assertEquals("Game Score", results.getTitle());
        StringItem score = (StringItem) results.get(results.size() - 1);
        assertEquals("score", score.getLabel());
        // trim lets surrounding spaces in the text pass, while parseInt fails the test if the text
        // is not a number.
        assertTrue(Integer.parseInt(score.getText().trim()) >= 0);
    }

    @Test
    public void step6Again() throws Exception {
        play("againCommand", "resultsForm");
        // Again must re-centre Roger. On a 176-wide canvas that is 176/2 - 10 = 78.
        assertEquals(canvas.getWidth() / 2 - 10, x());
        assertEquals(canvas.getHeight() - 1, get(canvas, "y"));
        // The game thread t must be running again for the new round.
        assertTrue(((Thread) get(canvas, "t")).isAlive());
    }

    @Test
    public void step7Pause() throws Exception {
        int centre = x();
        press(Canvas.LEFT, 1);
        assertEquals(centre - 5, x());
        // pauseApp is called through the emulator's MIDlet access, and Roger is expected back at
        // the centre: 78 → 73 → 78.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(centre, x());
    }

    @Test
    public void step8BallSquarelyOverRogerEndsRound() throws Exception {
        // Plays on in the round that Pause left running.
        ball(x());
        // The ball starts 100 pixels above Roger and falls 5 per tick, so the round ends after
        // about 20 ticks.
        waitFor("the score form", () -> display.getCurrent() == get(midlet, "resultsForm"));
        // The second round's score replaces the first's.
        assertEquals(1, ((Form) get(midlet, "resultsForm")).size());
    }

    @Test
    public void respawnedBallLandsAboveScreenOverlappingNoBall() throws Exception {
        // Seeding random with 1 makes all 200 respawns repeat identically on every run.
        Object engine = engine();
        set(engine, "random", new Random(1));
        for (int i = 0; i < 200; i++) {
            call(engine, "init", 40, 40);
            Object[] vec = (Object[]) get(engine, "vec");
            set(vec[0], "y", 40);
            call(engine, "tick");
            int x = (Integer) get(vec[0], "x"), y = (Integer) get(vec[0], "y");
            assertTrue(x + "," + y, x >= 0 && x <= 29 && y <= 0);
            for (int j = 1; j < 4; j++) {
                int dx = x - (Integer) get(vec[j], "x"), dy = y - (Integer) get(vec[j], "y");
                // Balls count as apart if they are separated by at least 10 pixels on either axis;
                // they do not need both.
                assertTrue(x + "," + y + " overlaps ball " + j, Math.abs(dx) >= 10 || Math.abs(dy) >= 10);
            }
        }
    }

    @Test
    public void okRefusesBallAtSameXOrSameY() throws Exception {
        Object engine = engine();
        call(engine, "init", 176, 176);
        // Ball 1 stands at (10, -20).
        assertFalse((Boolean) call(engine, "ok", location(10, -15)));
        assertFalse((Boolean) call(engine, "ok", location(15, -20)));
        assertTrue((Boolean) call(engine, "ok", location(100, -60)));
    }

    @Test
    public void step9Exit() throws Exception {
        // Exit is sent from resultsForm, which step8 left on screen.
        command("exitCommand", "resultsForm");
        // Exiting must clear both fields to null.
        assertNull(get(midlet, "display"));
        assertNull(get(midlet, "animationCanvas"));
        waitFor("the phone to leave Roger", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static int x() throws Exception {
        return (Integer) get(canvas, "x");
    }

    /**
     * This calls the listener directly on the test thread; no key or soft-button event goes
     * through the phone.
     */
    static void command(String command, String form) throws Exception {
        ((CommandListener) midlet).commandAction((Command) get(midlet, command), (Form) get(midlet, form));
    }

    /** Starts a round by a command, with the balls far above the screen, where none can hit. */
    static void play(String command, String form) throws Exception {
        command(command, form);
        waitFor("the game canvas", () -> display.getCurrent() == canvas);
        Object engine = get(canvas, "ballsEngine");
        set(engine, "h", Integer.MAX_VALUE);
        // With 5 pixels per tick, a ball at -100000 needs 20000 ticks to reach the top, so no ball
        // can end the round during a step. The x values 0, 40, 80 and 120 spread the four balls
        // apart.
        for (int i = 0; i < 4; i++) Array.set(get(engine, "vec"), i, location(i * 40, -100000));
    }

    /** Drops one ball at x, 100 pixels above Roger. */
    static void ball(int x) throws Exception {
        // Roger's y is read from the canvas at call time, so the ball always starts 20 ticks above
        // him.
        Array.set(get(get(canvas, "ballsEngine"), "vec"), 0, location(x, (Integer) get(canvas, "y") - 100));
    }

    /** Presses a key as a user does, and returns once the phone has handled it. */
    static void press(int gameAction, int times) throws Exception {
        // Each press goes through the emulator's display access, the same route a real key takes,
        // and is translated to the key code for the game action.
        for (int i = 0; i < times; i++)
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(canvas.getKeyCode(gameAction));
        // callSerially runs after the events queued before it.
        CountDownLatch handled = new CountDownLatch(1);
        display.callSerially(handled::countDown);
        // A latch that never counts down within 10 seconds fails the test.
        assertTrue("keys not handled", handled.await(10, TimeUnit.SECONDS));
    }

    static Object engine() throws Exception {
        // BallsEngine is an inner class, so its constructor takes the enclosing canvas. It is
        // loaded through the canvas's class loader so that it matches the classes the running
        // MIDlet uses.
        Constructor<?> c = canvas.getClass().getClassLoader().loadClass("Roger$AnimationCanvas$BallsEngine").getDeclaredConstructor(canvas.getClass());
        c.setAccessible(true);
        return c.newInstance(canvas);
    }

    static Object location(int x, int y) throws Exception {
        Constructor<?> c = canvas.getClass().getClassLoader().loadClass("Location").getDeclaredConstructor(int.class, int.class);
        c.setAccessible(true);
        return c.newInstance(x, y);
    }

    static Field field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so fields of superclasses cannot
        // be reached this way.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    /**
     * This takes the first declared method with that name and ignores overloads and inherited
     * methods. invoke unboxes the arguments and boxes any primitive result.
     */
    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Polls every 20 ms. Any exception the condition throws ends the wait at once.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
