package emulator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game's jar in MicroEmulator with no display, the way org.microemu.app.Headless does
 * (memory RMS), and drives it with key codes and commands.
 */
public final class Emulator {

    private final Common common;
    public MIDlet midlet;

    /** hosts: the Billing-Hosts of a JAD written for this run; null keeps the jar's own. */
    public Emulator(String hosts) throws Exception {
        // Reflection takes the Common that a new Headless builds, so the run is set up the way
        // Headless sets it, but is driven from the test.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        common = (Common) field.get(new Headless());
        File jar = new File(System.getProperty("game.jar", "target/yinyue-1.0.0.jar")).getAbsoluteFile();
        String app = jar.getPath();
        if (hosts != null) {
            // The JAD names the jar by its file URI, so the JAD can sit in the temp directory; it
            // is deleted when the JVM exits.
            File jad = File.createTempFile("yinyue", ".jad");
            jad.deleteOnExit();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
                out.write("MIDlet-1: yinyue,,game.MIDlet1\nMIDlet-Name: yinyue\nMIDlet-Vendor: yinyue\n"
                        + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: " + jar.toURI() + "\nBilling-Hosts: " + hosts + "\n");
            }
            app = jad.getPath();
        }
        // With memory RMS, record stores are kept in memory and never written to disk.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", app)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Writes the record that the game's loadActivation reads, as an activated game leaves it. */
    public void writeActivation() throws Exception {
        // Opening with create true makes the store if it is missing. Each call adds one more
        // record.
        RecordStore rs = common.getRecordStoreManager().openRecordStore("yinyue", true);
        rs.addRecord(new byte[] {1}, 0, 1);
        rs.closeRecordStore();
    }

    /** Starts the MIDlet (again, after stop) and waits for its start-up logo. */
    public Emulator start() throws Exception {
        // The MIDlet that was current before start is remembered, so the wait never takes a
        // previous run's MIDlet for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        common.initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.MIDlet1"));
        midlet = MIDletBridge.getCurrentMIDlet();
        return this;
    }

    /**
     * Ends the game loop the way the exit screen does, and returns once the MIDlet has exited,
     * so that no later start overlaps its end.
     */
    public void stop() throws Exception {
        // Does nothing if start never ran.
        if (midlet != null) {
            set("mainState", (byte) -1);
            waitFor(() -> get("game.MIDlet1.instance") == null);
        }
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** A key pressed for two frames, then released. */
    public void press(int keyCode) throws Exception {
        // The key stays down 110 ms, and 60 ms pass after release, so presses in a row are seen
        // one by one.
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(110);
        display.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Fires the command with this label on the current screen. */
    public void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is reached by reflection. Only the first command with the label fires; if
        // none has it, an AssertionError names the screen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    public void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for at most 20 s. An exception from the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** waits for the game's mainState */
    public void waitState(int state) throws Exception {
        waitFor(() -> num("mainState") == state);
    }

    public Class<?> type(String name) throws Exception {
        // Loaded through the MIDlet's class loader, so the statics read and written are the
        // running game's, not a second copy from the test class path.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private Field field(String name) throws Exception {
        // A name without a dot is a GameCanvas field; "game.MIDlet1.instance" is field instance of
        // class game.MIDlet1.
        int dot = name.lastIndexOf('.');
        Field f = type(dot == -1 ? "game.GameCanvas" : name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** A static field of the game's classes as the MIDlet loaded them: GameCanvas's by default. */
    public Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public int num(String name) throws Exception {
        // Works for byte, short, int and long fields alike.
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        // The value must be the field's own boxed type, since Field.set only widens: a byte field
        // takes (byte) -1, not -1.
        field(name).set(null, value);
    }

    /** Sets a field of an object of the game's classes, such as a falling note. */
    public static void put(Object target, String name, Object value) throws Exception {
        // Only fields declared in the object's own class are found, not inherited ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls a method of the running GameCanvas (static or not). */
    public Object call(String name, Object... args) throws Exception {
        // The first method with this name and argument count is taken, so overloads with equal
        // counts are not told apart. Primitive parameters need their exact boxed type. The target
        // is MIDlet1.menu, which is ignored for static methods.
        for (Method m : type("game.GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(get("game.MIDlet1.menu"), args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
