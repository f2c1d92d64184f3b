/*
 * Stand-in for the game's native library (the game core, which is not rebuilt here): plain Java
 * with only the members that the app calls. It keeps what it is handed, counts steps, saves and
 * restores its own state as a string, answers 1 to "back", draws through Graph and pops the
 * messages that a run queues with postMessage, as the game would post them.
 */
package juno.game;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import juno.bts.Graph;

public class Native {

	public static volatile String path = null;
	public static volatile String version = null;
	public static volatile String loadedState = null;
	public static volatile boolean initialized = false;
	public static volatile int initGLCount = 0;
	public static volatile int width = 0;
	public static volatile int height = 0;
	public static volatile int steps = 0;
	public static final Map<Integer, byte[]> prefs = new ConcurrentHashMap<Integer, byte[]>();
	public static final Map<Integer, String> imageKeys = new ConcurrentHashMap<Integer, String>();
	public static final Map<Integer, byte[]> images = new ConcurrentHashMap<Integer, byte[]>();
	public static final List<String> touches = new CopyOnWriteArrayList<String>();
	public static final List<String> debugCommands = new CopyOnWriteArrayList<String>();
	private static final Queue<String> messages = new ConcurrentLinkedQueue<String>();

	/** The one addition to the core's surface: queues a message as the game would post it. */
	public static void postMessage(String msg) {
		messages.add(msg);
	}

	public static void addPath(String dir) {
		path = dir;
	}

	public static String getActualFileName(String name) {
		return name;
	}

	public static void loadPrefFromBinary(int id, byte[] buf, int size, String key) {
		prefs.put(id, java.util.Arrays.copyOf(buf, size));
	}

	public static void loadImageFromBinary(int id, byte[] buf, int size, String key) {
		images.put(id, java.util.Arrays.copyOf(buf, size));
		imageKeys.put(id, key);
	}

	public static void init(int flag, String ver) {
		version = ver;
		initialized = true;
	}

	public static void loadFromString(String state) {
		loadedState = state;
		if (state.startsWith("steps=")) {
			steps = Integer.parseInt(state.substring("steps=".length()));
		}
	}

	public static String saveToString() {
		return "steps=" + steps;
	}

	public static void initGL() {
		initGLCount++;
	}

	public static void resize(int w, int h) {
		width = w;
		height = h;
	}

	public static void step() {
		steps++;
	}

	public static void draw() {
		Graph.basicSetup();
		Graph.setScreenMatrix();
		Graph.fillRect(0, 0, width / 2, height / 2);
	}

	public static String popMessage() {
		String msg = messages.poll();
		return msg == null ? "" : msg;
	}

	public static int debug(String command) {
		debugCommands.add(command);
		return command.equals("back") ? 1 : 0;
	}

	public static void touch(int kind, float x, float y, int id) {
		touches.add(kind + " " + (int) x + " " + (int) y + " " + id);
	}

	/** Releases the core: everything it was handed is dropped. */
	public static void release() {
		initialized = false;
		path = version = loadedState = null;
		initGLCount = width = height = steps = 0;
		prefs.clear();
		images.clear();
		imageKeys.clear();
		touches.clear();
		debugCommands.clear();
		messages.clear();
	}
}
