/*
 * Drives one running markovloveplus sketch from the test thread: mouse and key events go into the
 * sketch's event queue, and each read of its state is a callable that the registered post hook
 * runs on the animation thread after a frame. The on helper queues a task and blocks on its
 * result, and frames(n) builds on it to wait for n more frames. All tests share the one sketch and
 * its temporary sketch folder, so state carries from test to test, and several tests press 'c'
 * first to start from the seed pair.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.rules.Timeout;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Runs the real sketch under the display, hands it mouse and key events through its own queue,
// and reads its state on its animation thread between frames.
public class markovloveplusTest {
	static markovloveplus sketch;
	static File dir;
	static Object[] seeded;
	/**
	 * Shared by the test thread, which adds tasks, and the animation thread, which drains them, so
	 * it must be a concurrent queue.
	 */
	static final Queue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<>();

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	public static class Hook {
		public void post() {
			// Drains the whole queue after every frame, so each task sees the sketch between
			// frames, never during a draw.
			for (FutureTask<?> t; (t = tasks.poll()) != null; ) t.run();
		}
	}

	static <T> T on(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		tasks.add(t);
		// Blocks until a later frame runs the task; with no frame within 30 seconds a
		// TimeoutException fails the test, and a failing assertion inside the callable comes back
		// as an ExecutionException.
		return t.get(30, TimeUnit.SECONDS);
	}

	static void frames(int n) throws Exception {
		// Each poll costs at least one frame: from frameCount 10 with n = 2, it loops until a read
		// returns 12 or more.
		int end = on(() -> sketch.frameCount) + n;
		while (on(() -> sketch.frameCount) < end) { }
	}

	static void key(char k) throws Exception {
		// frames(1) lets a frame handle the queued key before the caller reads state.
		sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, 0));
		frames(1);
	}

	static void mouse(int action, int x, int y) throws Exception {
		// Only queues the event; callers wait for frames themselves.
		sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
	}

	// As a user clicks: the press sets mouseX and mouseY, the release picks the word.
	static void click(int x, int y) throws Exception {
		mouse(MouseEvent.PRESS, x, y);
		mouse(MouseEvent.RELEASE, x, y);
		frames(1);
	}

	static markovloveplus.valAndWord firstBox() throws Exception {
		return on(() -> (markovloveplus.valAndWord) sketch.p.valWords.get(0));
	}

	// Clicks the first box and returns the word's mover once it has landed.
	static markovloveplus.PosMover clickFirstBox() throws Exception {
		// x = 300 lies right of the pile's left edge, since a click at x = 250 picks nothing, and
		// the y is the middle of the first box.
		click(300, (int) firstBox().boxheight / 2);
		markovloveplus.PosMover m = on(() -> sketch.movers.iterator().next());
		// Takes the mover straight after the click, then gives it 25 frames to land.
		frames(25);
		return m;
	}

	@BeforeClass
	public static void startSketch() throws Exception {
		dir = Files.createTempDirectory("poems").toFile();
		sketch = new markovloveplus();
		sketch.registerMethod("post", new Hook());
		// The temporary folder is the sketch path, so saved poems are written where the save test
		// can list them.
		PApplet.runSketch(new String[] { "--sketch-path=" + dir, "markovloveplus" }, sketch);
		// Snapshot taken before any test runs, because test order is not fixed and later tests
		// change the line and pile.
		seeded = on(() -> new Object[] { sketch.currentLine, sketch.a + " " + sketch.b, sketch.p,
				sketch.bigmap.get(sketch.a + "\t" + sketch.b) });
		on(() -> { sketch.frameRate(300); return null; });
	}

	@AfterClass
	public static void stopSketch() {
		sketch.dispose();
		sketch.frame.dispose();
	}

	@Test
	public void startShowsTheSeedRowsWordsAndItsPile() {
		assertEquals(500, sketch.width);
		assertEquals(500, sketch.height);
		// The starting line is a and b joined by a space, and the shown pile is the bigmap entry
		// keyed by a, tab, b.
		assertEquals(seeded[1], seeded[0]);
		assertNotNull(seeded[2]);
		assertSame(seeded[3], seeded[2]);
	}

	@Test
	public void hoverHighlightsTheBoxUnderTheMouse() throws Exception {
		int y = (int) firstBox().boxheight / 2;
		mouse(MouseEvent.MOVE, 100, y);
		frames(2);
		assertEquals(0xFFFFFFFF, (int) on(() -> sketch.get(480, y)));
		mouse(MouseEvent.MOVE, 480, y);
		frames(2);
		assertEquals(0xFFFFC8C8, (int) on(() -> sketch.get(480, y)));
	}

	@Test
	public void clickAddsTheWordMovesTheChainAndWrapsPast250() throws Exception {
		key('c');
		String line = on(() -> sketch.currentLine);
		click(100, 100);
		assertEquals(line, on(() -> sketch.currentLine));

		while (on(() -> sketch.oldLines.isEmpty())) {
			String start = on(() -> sketch.currentLine), pair = on(() -> sketch.b + "\t"), word = firstBox().word;
			// Measured before the click, with the sketch's own font.
			float[] widths = on(() -> new float[] { sketch.textWidth(start + " "), sketch.textWidth(start + " " + word) });
			markovloveplus.PosMover m = clickFirstBox();
			assertEquals(word, m.word);
			assertEquals(300, m.startPos.x, 0);
			assertSame(sketch.bigmap.get(pair + word), on(() -> sketch.p));
			boolean wrapped = on(() -> !sketch.oldLines.isEmpty());
			// Wrapping happens exactly when the line plus the new word is wider than 250: a word
			// that makes it 260 starts a new line at x 0, y 48; otherwise it lands after "start "
			// on y 24.
			assertEquals(wrapped, widths[1] > 250);
			assertEquals(wrapped ? 0 : widths[0], m.endPos.x, 0.01);
			assertEquals(wrapped ? 48 : 24, m.endPos.y, 0.01);
			assertEquals(wrapped ? word : start + " " + word, on(() -> sketch.currentLineDisplay));
			assertEquals(wrapped ? Arrays.asList(start) : Arrays.asList(), on(() -> new ArrayList<>(sketch.oldLinesDisplay)));
		}
	}

	@Test
	public void sSavesThePoemShowsSavedAndStartsAgain() throws Exception {
		key('c');
		while (on(() -> sketch.oldLines.isEmpty())) clickFirstBox();
		List<Object> poem = on(() -> new ArrayList<Object>(sketch.oldLines));
		poem.add(on(() -> sketch.currentLine));
		key('s');
		// Expects exactly one poemN.txt in the folder, holding the old lines followed by the
		// current line.
		File[] saved = dir.listFiles((d, name) -> name.matches("poem\\d+\\.txt"));
		assertEquals(1, saved.length);
		assertEquals(poem, new ArrayList<Object>(Files.readAllLines(saved[0].toPath())));
		assertEquals("SAVED " + saved[0].getName(), on(() -> sketch.saveMsg));
		assertTrue(on(() -> sketch.saveMsgBright) > 0);
		assertEquals(on(() -> sketch.a + " " + sketch.b), on(() -> sketch.currentLine));
	}

	@Test
	public void cClearsThePoem() throws Exception {
		while (on(() -> sketch.oldLines.isEmpty())) clickFirstBox();
		key('c');
		assertEquals(on(() -> sketch.a + " " + sketch.b), on(() -> sketch.currentLine));
		assertEquals(on(() -> sketch.currentLine), on(() -> sketch.currentLineDisplay));
		assertTrue(on(() -> sketch.oldLines.isEmpty() && sketch.oldLinesDisplay.isEmpty()));
	}

	@Test
	public void rRobotFillsThePageAndStops() throws Exception {
		key('c');
		key('r');
		// Busy-waits on the robot flag; the 60-second Timeout rule stops it if the flag never
		// clears.
		while (on(() -> sketch.robot)) { }
		// It stops once one more line would reach the window's bottom: 19 lines above the current one.
		assertEquals(19, (int) on(() -> sketch.oldLines.size()));
	}

	@Test
	public void pileKeepsRunningTotalsAndBoxesInProportionAndClicksTheBoxUnderTheMouse() throws Exception {
		on(() -> {
			// Row layout: a, b, word count n = 2, total 4, then word and count pairs; vals are
			// running totals, so sea gets 3 and moon 3 + 1 = 4, and moon's box starts at 3/4 of
			// 500 = 375 with height 125.
			markovloveplus.pile p = sketch.new pile("x\ty\t2\t4\tsea\t3\tmoon\t1".split("\t"));
			markovloveplus.valAndWord sea = (markovloveplus.valAndWord) p.valWords.get(0);
			markovloveplus.valAndWord moon = (markovloveplus.valAndWord) p.valWords.get(1);
			assertEquals(3, sea.val);
			assertEquals(4, moon.val);
			assertEquals(375, moon.boxtop, 0.01);
			assertEquals(125, moon.boxheight, 0.01);
			sketch.mouseX = 300;
			sketch.mouseY = 374;
			assertEquals("sea", p.click());
			// The boundary y = 375 belongs to the lower box, while 374 still picks sea.
			sketch.mouseY = 375;
			assertEquals("moon", p.click());
			sketch.mouseX = 250;
			assertEquals("", p.click());
			return null;
		});
	}

	@Test
	public void wordTableRowsAreWellFormedAndEveryStepLandsOnARow() {
		String[] rows = sketch.loadStrings("words2004.txt");
		// Equal counts mean no two rows share the same key.
		assertEquals(rows.length, sketch.bigmap.size());
		for (String row : rows) {
			String[] parts = row.split("\t");
			int n = Integer.parseInt(parts[2]), total = 0;
			assertEquals(row, 4 + 2 * n, parts.length);
			for (int i = 0; i < n; i++) {
				total += Integer.parseInt(parts[5 + 2 * i]);
				// Each next word with the row's second word must form an existing key, so a step
				// through the chain always finds a row.
				assertTrue(row, sketch.bigmap.containsKey(parts[1] + "\t" + parts[4 + 2 * i]));
			}
			assertEquals(row, Integer.parseInt(parts[3]), total);
		}
	}
}
