/*
 * Opens the selbeVioRec window on the Swing event thread, clicks its buttons and reads its private
 * fields by reflection. It checks the settings it gave the device both through the device's own
 * getters and through the lines written to standard error. Before all tests, file descriptor 2 is
 * pointed at a log file in the temporary folder. Each test notes the log's size first and searches
 * only the text written after that mark. Every test reuses the per-test window opened in open()
 * and closed in close().
 */
package selbeVio;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Panel;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * selbeVioRec driven through its own window and buttons, against the UVSMedia stand-in; what the
 * program asks of the device is read from the lines that the stand-in writes to standard error.
 */
class selbeVioRecTest {

	/**
	 * Binds POSIX open, dup, dup2 and close through JNA so that descriptor 2 itself is redirected;
	 * System.setErr would only reach writes made from Java.
	 */
	interface LibC extends Library {
		LibC C = Native.load("c", LibC.class);
		int open(String path, int flags, int mode);
		int dup(int fd);
		int dup2(int fd, int to);
		int close(int fd);
	}

	@TempDir
	static Path tmp;
	static Path log;
	static int stderr;
	selbeVioRec frame;
	selbeVioDev dev;
	JButton start, pause;
	boolean closed;
	final AtomicInteger frames = new AtomicInteger();
	final selbeVioSDK.FrameCallback counter = (dev, frame, user) -> frames.incrementAndGet();

	@BeforeAll
	static void captureStderr() {
		log = tmp.resolve("stderr.log");
		// dup keeps a copy of the real stderr for restoreStderr. After dup2, descriptor 2 holds
		// the log open, so the descriptor from open is closed.
		stderr = LibC.C.dup(2);
		int fd = LibC.C.open(log.toString(), 01 | 0100 | 01000, 0644);	// O_WRONLY | O_CREAT | O_TRUNC
		LibC.C.dup2(fd, 2);
		LibC.C.close(fd);
	}

	@AfterAll
	static void restoreStderr() {
		LibC.C.dup2(stderr, 2);
	}

	static String stderrSince(long mark) throws Exception {
		// The mark is a byte size from Files.size but is used as a character offset. The two agree
		// only while every character written is a single byte.
		return Files.readString(log).substring((int) mark);
	}

	static void onEdt(Runnable r) throws Exception {
		// invokeAndWait returns only after the Swing work has finished, so the assertions that
		// follow see its effects.
		EventQueue.invokeAndWait(r);
	}

	static void await(BooleanSupplier done) throws Exception {
		// Polls up to 100 times, 50 ms apart (about five seconds), then checks once more so that a
		// timeout fails the test.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) {
		try {
			Field f = selbeVioRec.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(frame);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void select(String comboBox, int index) {
		this.<JComboBox<String>>field(comboBox).setSelectedIndex(index);
	}

	@BeforeEach
	void open() throws Exception {
		long mark = Files.size(log);
		onEdt(() -> {
			frame = new selbeVioRec();
			frame.setVisible(true);
		});
		// The window is ready once it holds a device and has filled both frame-rate entries. The
		// Record Start button is then found by its text among the content pane's children. The
		// final wait is for the preview start logged after the mark.
		await(() -> field("uvsDev") != null && this.<JComboBox<String>>field("frameRateComboBox").getItemCount() == 2);
		dev = field("uvsDev");
		pause = field("pauseButton");
		for (Component c : frame.getContentPane().getComponents())
			if (c instanceof JButton && ((JButton) c).getText().equals("Record Start")) start = (JButton) c;
		Path save = Files.createDirectories(tmp.resolve("save"));
		onEdt(() -> this.<JTextField>field("saveTextField").setText(save.toString()));
		await(() -> {
			try {
				return stderrSince(mark).contains("uvs_start_preview");
			} catch (Exception e) {
				return false;
			}
		});
	}

	void closeWindow() throws Exception {
		onEdt(() -> {
			// Each windowClosing listener is called directly, as a click on the close box would
			// do, before dispose. The closed flag stops close() from closing twice.
			for (WindowListener l : frame.getWindowListeners())
				l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			frame.dispose();
		});
		closed = true;
	}

	@AfterEach
	void close() throws Exception {
		if (!closed) closeWindow();
	}

	@Test
	void startOpensRunsAndPreviewsDeviceZero() throws Exception {
		// The second entry is half the default 60.00 fps.
		assertEquals(List.of("Default( 60.00 )", "30.00"), List.of(
				this.<JComboBox<String>>field("frameRateComboBox").getItemAt(0), this.<JComboBox<String>>field("frameRateComboBox").getItemAt(1)));
		selbeVioSDK.FrameInfo.ByReference f = new selbeVioSDK.FrameInfo.ByReference();
		assertEquals(0, dev.LockVideoRawFrame(f, 1000));
		assertEquals(1920, f.Info0.nVideoWidth);
		dev.UnlockVideoRawFrame();
		Panel panel = field("displayPanel");
		// The preview goes to the native window of displayPanel, whose id appears in hex in the
		// logged call.
		assertTrue(stderrSince(0).contains("window 0x" + Long.toHexString(Native.getComponentID(panel)) + ", display 1)"));
	}

	@Test
	void recordsWithTheOptionsOfTheForm() throws Exception {
		Path save = tmp.resolve("save"), clone = Files.createDirectories(tmp.resolve("clone"));
		long mark = Files.size(log);
		onEdt(() -> {
			select("videoEncComboBox", 5);	// Software X264
			select("audioEncComboBox", 1);	// AAC
			select("bitrateComboBox", 1);
			select("frameRateComboBox", 1);
			select("cropComboBox", 2);
			select("scaleComboBox", 3);
			this.<JTextField>field("cloneTextField").setText(clone.toString());
			start.doClick();
		});
		assertEquals("Record Stop", start.getText());
		IntByReference encoder = new IntByReference();
		selbeVioSDK.VideoEncodeConfig.ByReference c = new selbeVioSDK.VideoEncodeConfig.ByReference();
		assertEquals(0, dev.GetVideoEncodeConfig(0, encoder, c));
		// Expected from the chosen entries: bit rate 8000 with a maximum of 10000, 30 fps with a
		// GOP of 30, a crop of 640x480 at (160,120) and output at 1280x720.
		assertArrayEquals(new float[] {selbeVioSDK.uvs_video_codec_sw_x264, 8000, 10000, 30, 30, 160, 120, 640, 480, 1280, 720},
				new float[] {encoder.getValue(), c.nBitRate, c.nMaxBitRate, c.fFrameRate, c.nGOPLength,
						c.nCropX, c.nCropY, c.nCropW, c.nCropH, c.nDstWidth, c.nDstHeight});
		selbeVioSDK.RecFileName[] names = (selbeVioSDK.RecFileName[]) new selbeVioSDK.RecFileName().toArray(2);
		IntByReference count = new IntByReference(2);
		assertEquals(0, dev.GetRecordingFileName(0, names, count));
		assertEquals(2, count.getValue());
		for (int i = 0; i < 2; i++) {
			String name = Native.toString(names[i].szFileName);
			// Pattern.quote keeps the folder path literal. The name is an 8-digit and a 6-digit
			// number joined by an underscore, followed by _1.mp4.
			assertTrue(name.matches(Pattern.quote((i == 0 ? save : clone) + File.separator) + "\\d{8}_\\d{6}_1\\.mp4"), name);
			assertTrue(Files.exists(Path.of(name)));
		}
		Pattern status = Pattern.compile("Input Frames:(\\d+) \\(60.00fps\\) Encode Frames:(\\d+) \\(30.00fps\\)");
		await(() -> {
			Matcher m = status.matcher(this.<JTextField>field("statusTextField").getText());
			// Input at 60 fps must exceed the encoded count at 30 fps, and at least one frame must
			// have been encoded.
			return m.matches() && Integer.parseInt(m.group(2)) > 0 && Integer.parseInt(m.group(1)) > Integer.parseInt(m.group(2));
		});
		// The encode start is logged before the record start, which carries audio 1 when AAC is
		// chosen.
		assertTrue(stderrSince(mark).matches("(?s).*uvs_start_encode.*uvs_start_record\\([^\\n]*, audio 1, 1, 0 KB, 0 ms\\).*"));

		onEdt(start::doClick);
		assertEquals("Record Start", start.getText());
		assertEquals(0, dev.GetRecordingFileName(0, names, count));
		assertEquals(0, count.getValue());

		mark = Files.size(log);
		onEdt(() -> {
			select("audioEncComboBox", 0);	// None
			start.doClick();
			start.doClick();
		});
		// With no audio encoder, the record start logs audio 0.
		assertTrue(stderrSince(mark).matches("(?s).*uvs_start_record\\([^\\n]*, audio 0, .*"));

		mark = Files.size(log);
		onEdt(() -> {
			this.<JTextField>field("saveTextField").setText("");
			this.<JTextField>field("cloneTextField").setText("");
			start.doClick();
		});
		assertEquals("Record Start", start.getText());
		// With both folders empty, a click neither starts recording nor changes the button.
		assertFalse(stderrSince(mark).contains("uvs_start_record"));

		mark = Files.size(log);
		onEdt(() -> {
			// A path below the log file cannot be a folder. Recording fails, the encode that was
			// started is stopped again, and the button returns to Record Start.
			this.<JTextField>field("saveTextField").setText(log.resolve("not a folder").toString());
			start.doClick();
		});
		assertEquals("Record Start", start.getText());
		assertTrue(stderrSince(mark).matches("(?s).*uvs_start_encode.*uvs_stop_encode.*"));
	}

	@Test
	void recordsTheHalvedRateUnderADecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// The window is reopened while the default locale is German, whose number format uses a
		// decimal comma. The log must still show 30.00 fps for the halved rate.
		closeWindow();
		Locale.setDefault(Locale.GERMANY);
		try {
			// Cleared so that close() shuts the reopened window after the test.
			closed = false;
			open();
		} finally {
			Locale.setDefault(locale);
		}
		long mark = Files.size(log);
		onEdt(() -> {
			select("frameRateComboBox", 1);
			start.doClick();
		});
		assertEquals("Record Stop", start.getText());
		assertTrue(stderrSince(mark).contains(", 30.00 fps,"));
		onEdt(start::doClick);
	}

	@Test
	void pausesAndResumesTheRecording() throws Exception {
		onEdt(start::doClick);
		long mark = Files.size(log);
		onEdt(pause::doClick);
		assertEquals("Record Resume", pause.getText());
		// Each click toggles the label and logs a pause or a resume on recorder 0 with key frame
		// 1.
		assertTrue(stderrSince(mark).contains(", 0, pause, key frame 1)"));
		onEdt(pause::doClick);
		assertEquals("Record Pause", pause.getText());
		assertTrue(stderrSince(mark).contains(", 0, resume, key frame 1)"));
		onEdt(start::doClick);
	}

	@Test
	void closingStopsAndClosesTheDevice() throws Exception {
		// counter counts raw frames. After the window closes, 200 ms pass with no new frame, Run
		// on the closed device fails, and the log shows the stop control before the device close.
		dev.SetVideoRawFrameCallback(counter, null);
		await(() -> frames.get() > 0);
		long mark = Files.size(log);
		closeWindow();
		int seen = frames.get();
		Thread.sleep(200);
		assertEquals(seen, frames.get());
		assertNotEquals(0, dev.Run());
		assertTrue(stderrSince(mark).matches("(?s).*uvs_dev_control\\([^\\n]*, stop\\)\\n.*uvs_dev_close.*"));
	}
}
