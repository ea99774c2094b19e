import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts GloftPSOL in this JVM under MicroEmulator's Headless host, with its own MIDlet class
 * loader (which serves the suite's resources), and drives it as the host does: keys go to the
 * GameCore canvas's keyPressed. Game state is read from GameCore's static fields.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Object midlet;
    static Class<?> core;

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "GloftPSOL"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && midlet == null; i++) {
            Thread.sleep(50);
            midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        }
        core = midlet.getClass().getClassLoader().loadClass("GameCore");
    }

    static Field field(String name) throws Exception {
        Field f = core.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Calls a method of target, or a static method of GameCore when target is null, through a
     * method handle, as the host or the game's own code would.
     */
    static Object call(Object target, String name, Object... args) throws Throwable {
        for (Method m : (target == null ? core : target.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                return (target == null ? h : h.bindTo(target)).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int get(String name) throws Exception {
        return ((Number) field(name).get(null)).intValue();
    }

    static Object value(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static int state() throws Exception {
        return get("screenState");
    }

    /**
     * Presses a key as the host does, then waits for the game loop to take it. A method handle,
     * since Method.invoke stops working after some calls into the MIDlet's class loader.
     */
    static void press(int key) throws Exception {
        Object canvas = midlet.getClass().getField("game").get(null);
        try {
            MethodHandles.publicLookup().findVirtual(core, "keyPressed", MethodType.methodType(void.class, int.class))
                    .invoke(canvas, key);
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
        for (int i = 0; i < 100 && get("inputQueueSize") > 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
    }

    /** Waits up to ms for the screen state, and says whether it came. */
    static boolean waitState(int state, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (state() == state) {
                return true;
            }
        }
        return false;
    }

    /** Runs the start-up (intro, loading, sound question, title) into the main menu. */
    static void toMainMenu() throws Exception {
        start();
        if (!waitState(50, 30000)) {
            throw new AssertionError("no sound question, screen " + state());
        }
        press(LEFT_SOFT);
        if (!waitState(54, 5000)) {
            throw new AssertionError("no title screen, screen " + state());
        }
        press(FIRE);
        if (!waitState(11, 5000)) {
            throw new AssertionError("no main menu, screen " + state());
        }
    }
}
