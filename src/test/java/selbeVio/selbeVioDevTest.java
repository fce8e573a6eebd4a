/*
 * Runs each selbeVioDev call and checks its result codes and the values it stores or hands back. A
 * fresh device 0 is opened before every test and closed after it. Frames reach the two callbacks
 * and are kept in copy-on-write lists, so a callback can append while the test thread reads. The
 * two static helpers build native arrays and buffers in the shapes that the enumeration and copy
 * calls fill in.
 */
package selbeVio;

import static org.junit.jupiter.api.Assertions.*;
import static selbeVio.selbeVioSDK.*;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import java.awt.Color;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of selbeVioDev, run against the UVSMedia stand-in of stubs/, on device 0 (YUY2 1920x1080,
 * 60 fps) unless it says otherwise.
 */
class selbeVioDevTest {

	/**
	 * JUnit makes a new folder for each test, so recordings, clone files and snapshots never carry
	 * over between tests.
	 */
	@TempDir
	Path tmp;
	/**
	 * Opened in open() and closed in close(), so each test begins on its own newly opened device
	 * 0.
	 */
	selbeVioDev dev;
	// Held here so that the callbacks outlive the device that calls them.
	final List<FrameInfo> frames = new CopyOnWriteArrayList<>(), encoded = new CopyOnWriteArrayList<>();
	/**
	 * Both callbacks only append and return 0. onFrame serves the raw video and raw audio tests,
	 * and onEncoded serves both encoded streams.
	 */
	final FrameCallback onFrame = (dev, frame, user) -> { frames.add(frame); return 0; };
	final FrameCallback onEncoded = (dev, frame, user) -> { encoded.add(frame); return 0; };

	@BeforeEach
	void open() {
		// The result is seeded with -1 so that UVS_OK can only come from the constructor writing
		// it.
		IntByReference r = new IntByReference(-1);
		dev = new selbeVioDev(0, 0, r);
		assertEquals(UVS_OK, r.getValue());
	}

	@AfterEach
	void close() {
		dev.Close();
	}

	/**
	 * n goes in as the capacity of the contiguous JNA array built by toArray (four entries) and
	 * comes back as the number filled. The copy then trims the unused slots, so two video devices
	 * give a two-element array.
	 */
	static DevInfo[] devices(int type) {
		IntByReference n = new IntByReference(4);
		DevInfo[] list = (DevInfo[]) new DevInfo().toArray(n.getValue());
		assertEquals(UVS_OK, INSTANCE.uvs_enum_device(type, list, n));
		return java.util.Arrays.copyOf(list, n.getValue());
	}

	/**
	 * nFrameDataLen announces the buffer's capacity to the copy calls. When it is too small they
	 * overwrite it with the length they need, as the UVS_ERR_NOT_ENOUGH_BUFFER cases show. A
	 * length of zero gives a null buffer.
	 */
	static FrameInfo.ByReference buffer(int length) {
		FrameInfo.ByReference f = new FrameInfo.ByReference();
		f.pFrameDataBuf = length > 0 ? new com.sun.jna.Memory(length) : null;
		f.nFrameDataLen = length;
		return f;
	}

	@Test
	void opensByIndexOrDevInfoAndCloses() {
		DevInfo[] video = devices(uvs_dev_video_capture), audio = devices(uvs_dev_audio_capture);
		assertEquals(2, video.length);
		IntByReference r = new IntByReference(-1);
		selbeVioDev second = new selbeVioDev(video[1], audio[0], r);
		assertEquals(UVS_OK, r.getValue());
		VideoFormat.ByReference format = new VideoFormat.ByReference();
		assertEquals(UVS_OK, second.GetVideoProperty(format));
		// 1280 differs from device 0's width of 1920, which proves that video[1] is the device
		// that was opened.
		assertEquals(1280, format.videoWidth);
		second.Close();
		// A second Close on the same object must be harmless. After Close, Run answers -1 on that
		// object while the test's own device still runs.
		second.Close();
		assertEquals(-1, second.Run());
		assertEquals(UVS_OK, dev.Run());

		// Reset so the next UVS_OK must come from the next constructor.
		r.setValue(-1);
		selbeVioDev byInfo = new selbeVioDev(video[0], 0, r);
		assertEquals(UVS_OK, r.getValue());
		assertEquals(UVS_OK, byInfo.Run());
		byInfo.Close();

		// Only two video devices are listed, so index 2 is past the count. r gets -3 and the
		// object is invalid, yet Run and Close may still be called on it.
		selbeVioDev pastCount = new selbeVioDev(2, 0, r);
		assertEquals(-3, r.getValue());
		assertFalse(pastCount.isValid());
		assertEquals(-1, pastCount.Run());
		pastCount.Close();

		// An empty DevInfo matches no device. Its UVS_ERR_INVALIDARG is kept and returned again by
		// Run.
		selbeVioDev unknown = new selbeVioDev(new DevInfo(), null, r);
		assertEquals(UVS_ERR_INVALIDARG, r.getValue());
		assertEquals(UVS_ERR_INVALIDARG, unknown.Run());
		unknown.Close();
	}

	@Test
	void choosesTheAudioInput() {
		assertEquals(UVS_OK, dev.SetAudioDevice(uvs_dev_audio_capture, 0));
		// Index 1 is refused with -1. A video DevInfo passed as the audio input is refused as an
		// invalid argument, while the listed audio DevInfo is accepted.
		assertEquals(-1, dev.SetAudioDevice(uvs_dev_audio_capture, 1));
		assertEquals(UVS_OK, dev.SetAudioDevice(uvs_dev_audio_capture, devices(uvs_dev_audio_capture)[0]));
		assertEquals(UVS_ERR_INVALIDARG, dev.SetAudioDevice(uvs_dev_audio_capture, devices(uvs_dev_video_capture)[0]));
	}

	/**
	 * Before Run, locking times out and Pause is UVS_ERR_NOT_READY. The first pass pauses and the
	 * second stops. Each pass first shows that Run starts frames again, then shows that no new
	 * frame arrives within 200 ms once any frame made earlier has been drained.
	 */
	@Test
	void runsPausesAndStops() {
		FrameInfo.ByReference f = new FrameInfo.ByReference();
		assertEquals(UVS_ERR_WAIT_TIMEOUT, dev.LockVideoRawFrame(f, 100));
		assertEquals(UVS_ERR_NOT_READY, dev.Pause());
		for (int pause : new int[] {1, 2}) {
			assertEquals(UVS_OK, dev.Run());
			assertEquals(UVS_OK, dev.LockVideoRawFrame(f, 1000));
			assertEquals(UVS_OK, dev.UnlockVideoRawFrame());
			assertEquals(UVS_OK, pause == 1 ? dev.Pause() : dev.Stop());
			dev.LockVideoRawFrame(f, 50);	// a frame made before the pause or stop
			dev.UnlockVideoRawFrame();
			assertEquals(UVS_ERR_WAIT_TIMEOUT, dev.LockVideoRawFrame(f, 200));
		}
	}

	@Test
	void createsThePropertyPage() {
		assertEquals(UVS_OK, dev.CreatePropertyPage(uvs_property_video_source_filter, null, 0, 0, "Video"));
		// Type 9 is not an accepted property-page type.
		assertEquals(UVS_ERR_INVALIDARG, dev.CreatePropertyPage(9, null, 0, 0, "Video"));
	}

	@Test
	void keepsTheAudioSettings() throws InterruptedException {
		AudioFormat.ByReference format = new AudioFormat.ByReference();
		IntByReference encoder = new IntByReference(-1);
		assertEquals(UVS_OK, dev.GetAudioProperty(format, encoder));
		// The starting format is 16-bit stereo PCM at 48000 Hz with no encoder.
		assertArrayEquals(new int[] {uvs_frame_audio_PCM, 2, 48000, 16, uvs_audio_codec_none},
				new int[] {format.frameType, format.audioChannels, format.samplesPerSec, format.bitsPerSample, encoder.getValue()});
		format.audioChannels = 1;
		format.samplesPerSec = 44100;
		assertEquals(UVS_OK, dev.SetAudioProperty(format, uvs_audio_codec_AAC));
		// A channel count of zero is refused and leaves the stored 1 channel, 44100 Hz, AAC
		// setting in place, as the next read shows.
		format.audioChannels = 0;
		assertEquals(UVS_ERR_INVALIDARG, dev.SetAudioProperty(format, uvs_audio_codec_AAC));
		assertEquals(UVS_OK, dev.GetAudioProperty(format, encoder));
		assertArrayEquals(new int[] {1, 44100, uvs_audio_codec_AAC}, new int[] {format.audioChannels, format.samplesPerSec, encoder.getValue()});

		IntByReference value = new IntByReference();
		// Volume and balance are each read back as set, including a negative balance of -20.
		assertEquals(UVS_OK, dev.SetAudioVolume(40));
		assertEquals(UVS_OK, dev.GetAudioVolume(value));
		assertEquals(40, value.getValue());
		assertEquals(UVS_OK, dev.SetAudioBalance(-20));
		assertEquals(UVS_OK, dev.GetAudioBalance(value));
		assertEquals(-20, value.getValue());

		dev.Run();
		FrameInfo.ByReference sound = buffer(4096);
		for (boolean mute : new boolean[] {false, true}) {
			assertEquals(UVS_OK, dev.SetAudioMute(mute));
			dev.CopyAudioRawFrame(sound, 1000);	// one made before the change
			assertEquals(UVS_OK, dev.CopyAudioRawFrame(sound, 1000));
			byte[] pcm = sound.pFrameDataBuf.getByteArray(0, sound.nFrameDataLen);
			// ISO-8859-1 maps every byte to a char of the same value, so allMatch tests whether
			// every sample byte is zero. Muted audio must be all zero, and unmuted audio must
			// contain some non-zero byte.
			assertEquals(mute, new String(pcm, java.nio.charset.StandardCharsets.ISO_8859_1).chars().allMatch(c -> c == 0));
		}
	}

	@Test
	void setsVideoEffectsWithinTheirRange() {
		IntByReference min = new IntByReference(), max = new IntByReference(), step = new IntByReference(), def = new IntByReference();
		assertEquals(UVS_OK, dev.GetVideoEffectRange(uvs_video_hue, min, max, step, def));
		// The hue range is -180 to 180 in steps of 1, with a default of 0.
		assertArrayEquals(new int[] {-180, 180, 1, 0}, new int[] {min.getValue(), max.getValue(), step.getValue(), def.getValue()});
		IntByReference value = new IntByReference();
		assertEquals(UVS_OK, dev.GetVideoEffect(uvs_video_brightness, value));
		assertEquals(128, value.getValue());
		assertEquals(UVS_OK, dev.SetVideoEffect(uvs_video_brightness, 200));
		// 256 is outside the brightness range, so the stored value stays at 200.
		assertEquals(UVS_ERR_INVALIDARG, dev.SetVideoEffect(uvs_video_brightness, 256));
		assertEquals(UVS_OK, dev.GetVideoEffect(uvs_video_brightness, value));
		assertEquals(200, value.getValue());
		// The effect one past uvs_video_gain is not a known effect.
		assertEquals(UVS_ERR_INVALIDARG, dev.GetVideoEffect(uvs_video_gain + 1, value));
	}

	@Test
	void setsTheVideoFormatOfTheFrames() {
		VideoFormat.ByReference format = new VideoFormat.ByReference();
		assertEquals(UVS_OK, dev.GetVideoProperty(format));
		// Device 0 starts at YUY2, 1920x1080, 60 fps.
		assertArrayEquals(new float[] {uvs_frame_video_YUY2, 1920, 1080, 60},
				new float[] {format.frameType, format.videoWidth, format.videoHeight, format.frameRate});
		format.frameType = uvs_frame_video_NV12;
		format.videoWidth = 640;
		format.videoHeight = 480;
		format.frameRate = 25;
		assertEquals(UVS_OK, dev.SetVideoProperty(format));
		format.frameType = uvs_frame_video_JPEG;
		// JPEG is refused as a capture format, and the NV12 640x480 format set just before stays
		// in force for the frames below.
		assertEquals(UVS_ERR_INVALIDARG, dev.SetVideoProperty(format));

		dev.Run();
		FrameInfo.ByReference f = new FrameInfo.ByReference();
		assertEquals(UVS_OK, dev.LockVideoRawFrame(f, 1000));
		// NV12 length: a full 640x480 Y plane of 307200 bytes plus an interleaved UV plane at half
		// height of 153600 bytes, giving 460800 bytes. Both planes have a stride of 640.
		assertArrayEquals(new int[] {uvs_frame_video_NV12, 640, 480, 640 * 480 * 3 / 2, 640, 640},
				new int[] {f.nFrameType, f.Info0.nVideoWidth, f.Info1.nVideoHeight, f.nFrameDataLen,
						f.Info2.nVideoDataStride[0], f.Info2.nVideoDataStride[1]});
		dev.UnlockVideoRawFrame();
	}

	@Test
	void encodesAtTheConfiguredRate() throws InterruptedException {
		// Without an encode configuration and a running device, encoder 0 cannot start or take a
		// key-frame request.
		assertEquals(UVS_ERR_NOT_READY, dev.EncodeStart(0));
		assertEquals(UVS_ERR_NOT_READY, dev.RequestVideoKeyFrame(0));
		VideoEncodeConfig config = new VideoEncodeConfig();
		config.fFrameRate = 30;
		config.nBitRate = 4000;
		config.nGOPLength = 30;
		assertEquals(UVS_OK, dev.SetVideoEncodeConfig(0, uvs_video_codec_sw_x264, config));
		// Encoder index 2 is refused, while 0 here and 1 in handsOnVideoFrames are accepted.
		assertEquals(UVS_ERR_INVALIDARG, dev.SetVideoEncodeConfig(2, uvs_video_codec_sw_x264, config));
		IntByReference encoder = new IntByReference();
		VideoEncodeConfig.ByReference kept = new VideoEncodeConfig.ByReference();
		assertEquals(UVS_OK, dev.GetVideoEncodeConfig(0, encoder, kept));
		assertArrayEquals(new float[] {uvs_video_codec_sw_x264, 30, 4000, 30},
				new float[] {encoder.getValue(), kept.fFrameRate, kept.nBitRate, kept.nGOPLength});

		dev.Run();
		assertEquals(UVS_OK, dev.EncodeStart(0));
		assertEquals(UVS_OK, dev.RequestVideoKeyFrame(0));
		Thread.sleep(500);
		VideoEncodeStatus.ByReference status = new VideoEncodeStatus.ByReference();
		assertEquals(UVS_OK, dev.GetVideoEncodeStatus(0, status));
		assertTrue(status.nInputFrames > 10, "input frames " + status.nInputFrames);
		// The input runs at 60 fps and encoding at 30, so about every second frame is encoded. For
		// example, 31 input frames allow 15 or 16 encoded frames, within 1 of 15.5. The check
		// above for more than 10 inputs makes sure enough frames have passed.
		assertEquals(status.nInputFrames / 2.0, status.nEncodeFrames, 1);
		assertArrayEquals(new float[] {60, 30}, new float[] {status.fInputFrameRate, status.fEncodeFrameRate});
		assertEquals(UVS_OK, dev.EncodeStop(0));
		// Stopping an encoder that is already stopped reports UVS_ERR_NOT_READY.
		assertEquals(UVS_ERR_NOT_READY, dev.EncodeStop(0));
	}

	@Test
	void recordsToTheExpandedFileNames() throws Exception {
		assertEquals(UVS_OK, dev.SetRecordMetaData(0, "title", "comment", "artist", "genre", "composer"));
		String save = tmp.resolve("rec_%Y_%i.mp4").toString(), clone = tmp.resolve("copy_%i.mp4").toString();
		// A null save path is refused. A save path in a folder that does not exist fails with
		// UVS_ERR_FILE_OPEN. A second start on recorder 0 while it records is
		// UVS_ERR_ALREADY_EXISTS.
		assertEquals(UVS_ERR_INVALIDARG, dev.RecordStart(0, null, null, true, true, 0, 0));
		assertEquals(UVS_ERR_FILE_OPEN, dev.RecordStart(0, tmp.resolve("missing/rec.mp4").toString(), null, true, true, 0, 0));
		assertEquals(UVS_OK, dev.RecordStart(0, save, clone, true, true, 0, 0));
		assertEquals(UVS_ERR_ALREADY_EXISTS, dev.RecordStart(0, save, null, true, true, 0, 0));

		RecFileName[] names = (RecFileName[]) new RecFileName().toArray(2);
		// Two names exist but the count says 1. The call fails and rewrites count to 2, so the
		// retry with the same reference succeeds.
		IntByReference count = new IntByReference(1);
		assertEquals(UVS_ERR_NOT_ENOUGH_BUFFER, dev.GetRecordingFileName(0, names, count));
		assertEquals(2, count.getValue());
		assertEquals(UVS_OK, dev.GetRecordingFileName(0, names, count));
		int year = java.time.LocalDate.now().getYear();
		// %Y expands to the current year and %i to the file's sequence number, 1 for the first
		// file. So rec_%Y_%i.mp4 becomes rec_<year>_1.mp4 and copy_%i.mp4 becomes copy_1.mp4.
		assertEquals(tmp.resolve("rec_" + year + "_1.mp4").toString(), Native.toString(names[0].szFileName));
		assertEquals(tmp.resolve("copy_1.mp4").toString(), Native.toString(names[1].szFileName));
		// The clone file already exists on disk once recording has started.
		assertTrue(Files.exists(tmp.resolve("copy_1.mp4")));

		// Both values of the second argument are accepted while recording. After RecordStop,
		// pausing is UVS_ERR_NOT_READY and no file names remain.
		assertEquals(UVS_OK, dev.RecordPause(0, false, true));
		assertEquals(UVS_OK, dev.RecordPause(0, true, true));
		assertEquals(UVS_OK, dev.RecordStop(0));
		assertEquals(UVS_ERR_NOT_READY, dev.RecordStop(0));
		assertEquals(UVS_ERR_NOT_READY, dev.RecordPause(0, true, true));
		assertEquals(UVS_OK, dev.GetRecordingFileName(0, names, count));
		assertEquals(0, count.getValue());
	}

	@Test
	void previewsOnAWindow() {
		Frame window = new Frame();
		// addNotify creates the frame's native peer without showing it, so the window has a native
		// handle to preview on. finally disposes it even if an assertion fails.
		window.addNotify();
		try {
			assertEquals(UVS_ERR_INVALIDARG, dev.PreviewStart(null, uvs_disp_type_d3d));
			assertEquals(UVS_OK, dev.PreviewStart(window, uvs_disp_type_d3d));
			IntByReference frozen = new IntByReference();
			assertEquals(UVS_OK, dev.PreviewFreeze(true));
			assertEquals(UVS_OK, dev.PreviewIsFreeze(frozen));
			assertEquals(1, frozen.getValue());
			// An empty RECT with a null second rectangle is accepted while the preview runs.
			assertEquals(UVS_OK, dev.PreviewSetRect(new WinDef.RECT(), null, selbeVioDev.getColor(Color.BLACK)));
			assertEquals(UVS_OK, dev.PreviewStop());
			assertEquals(UVS_ERR_NOT_READY, dev.PreviewStop());
		} finally {
			window.dispose();
		}
	}

	@Test
	void keepsOverlaysByIndex() throws Exception {
		OSDFontInfo font = new OSDFontInfo();
		font.nFontPointSize = 24;
		OSDStyleInfo style = new OSDStyleInfo();
		style.edgeColor = selbeVioDev.getColor(Color.RED);
		IntByReference a = new IntByReference(), b = new IntByReference();
		assertEquals(UVS_OK, dev.SetTimeOSD(true, 10, 20, UVS_TIMEMODE_YMD_24H, font));
		// SetTimeOSD with true creates only the preview-only time overlay. The preview-and-encode
		// index is refused until the call with false creates it.
		assertEquals(UVS_OK, dev.OSDControl(uvs_time_osd_index_preview_only, uvs_osd_get_position, a, b));
		assertArrayEquals(new int[] {10, 20}, new int[] {a.getValue(), b.getValue()});
		assertEquals(UVS_ERR_INVALIDARG, dev.OSDControl(uvs_time_osd_index_preview_enc, uvs_osd_get_position, a, b));
		assertEquals(UVS_OK, dev.SetTimeOSD(false, 10, 20, UVS_TIMEMODE_MDY_12H, font));
		assertEquals(UVS_OK, dev.OSDControl(uvs_time_osd_index_preview_enc, uvs_osd_get_position, a, b));

		assertEquals(UVS_OK, dev.SetTextOSD(1, 0, 0, 200, 50, "text", font));
		assertEquals(UVS_OK, dev.OSDControl(1, uvs_osd_get_font_size, a, null));
		assertEquals(24, a.getValue());
		assertEquals(UVS_ERR_FILE_OPEN, dev.SetImageOSD(2, 0, 0, 64, 64, 50, tmp.resolve("missing.png").toString()));
		// The image only has to exist: the empty file made by createFile is accepted, while the
		// missing path fails with UVS_ERR_FILE_OPEN.
		assertEquals(UVS_OK, dev.SetImageOSD(2, 0, 0, 64, 64, 50, Files.createFile(tmp.resolve("logo.png")).toString()));
		assertEquals(UVS_OK, dev.SetRectOSD(3, 0, 0, 64, 64, style));
		assertEquals(UVS_OK, dev.SetEllipseOSD(4, 0, 0, 64, 64, style));
		assertEquals(UVS_OK, dev.OSDControl(4, uvs_osd_get_color, a, null));
		// style.edgeColor was Color.RED, which getColor packs as 0x0000FF.
		assertEquals(0x0000FF, a.getValue());
		assertEquals(UVS_OK, dev.SetLineOSD(5, 10, 10, 110, 60, new OSDLineInfo()));
		assertEquals(UVS_OK, dev.OSDControl(5, uvs_osd_get_size, a, b));
		// A line from (10,10) to (110,60) reports a size of 110 - 10 = 100 by 60 - 10 = 50.
		assertArrayEquals(new int[] {100, 50}, new int[] {a.getValue(), b.getValue()});

		assertEquals(UVS_OK, dev.OSDControl(5, uvs_osd_set_clip_size, new IntByReference(30), new IntByReference(40)));
		assertEquals(UVS_OK, dev.OSDControl(5, uvs_osd_get_clip_size, a, b));
		assertArrayEquals(new int[] {30, 40}, new int[] {a.getValue(), b.getValue()});
		assertEquals(UVS_OK, dev.OSDControl(5, uvs_osd_set_opacity, new IntByReference(70), null));
		assertEquals(UVS_OK, dev.OSDControl(5, uvs_osd_get_opacity, a, null));
		assertEquals(70, a.getValue());
		assertEquals(UVS_OK, dev.OSDControl(0, uvs_osd_get_count, a, null));
		assertEquals(7, a.getValue());
		assertEquals(UVS_OK, dev.OSDControl(5, uvs_osd_delete, null, null));
		// Once overlay 5 is deleted, queries on its index are refused.
		assertEquals(UVS_ERR_INVALIDARG, dev.OSDControl(5, uvs_osd_get_size, a, b));
		assertEquals(UVS_OK, dev.OSDControl(0, uvs_osd_delete_all, null, null));
		assertEquals(UVS_OK, dev.OSDControl(0, uvs_osd_get_count, a, null));
		assertEquals(0, a.getValue());
	}

	@Test
	void handsOnVideoFrames() throws Exception {
		VideoEncodeConfig config = new VideoEncodeConfig();
		config.nBitRate = 4000;
		config.nGOPLength = 3;
		// The result is not checked here. The IDR, P, P, IDR order below shows that a GOP length
		// of 3 took effect on encoder 1.
		dev.SetVideoEncodeConfig(1, uvs_video_codec_intel_h265, config);
		assertEquals(UVS_OK, dev.SetVideoRawFrameCallback(onFrame, null));
		assertEquals(UVS_OK, dev.SetVideoEncodeFrameCallback(1, onEncoded, null));
		dev.Run();
		dev.EncodeStart(1);
		Thread.sleep(300);
		dev.EncodeStop(1);
		assertEquals(1920, frames.get(0).Info0.nVideoWidth);
		assertEquals(List.of(uvs_frame_video_H265_IDR, uvs_frame_video_H265_P, uvs_frame_video_H265_P, uvs_frame_video_H265_IDR),
				encoded.stream().limit(4).map(f -> f.nFrameType).toList());

		FrameInfo.ByReference f = new FrameInfo.ByReference();
		assertEquals(UVS_OK, dev.LockVideoRawFrame(f, 1000));
		// YUY2 uses 2 bytes per pixel, so the stride is 1920 * 2 = 3840 and the length is 3840 *
		// 1080 = 4147200 bytes.
		assertArrayEquals(new int[] {uvs_frame_video_YUY2, 1920 * 1080 * 2, 3840}, new int[] {f.nFrameType, f.nFrameDataLen, f.Info2.nVideoDataStride[0]});
		assertNotNull(f.pFrameDataBuf);
		assertEquals(UVS_OK, dev.UnlockVideoRawFrame());

		VideoFrameConvert convert = new VideoFrameConvert();
		convert.nFrameType = uvs_frame_video_I420;
		convert.nCropLeft = 160;
		convert.nCropTop = 120;
		convert.nCropWidth = 640;
		convert.nCropHeight = 480;
		convert.nScaleWidth = 320;
		convert.nScaleHeight = 240;
		FrameInfo.ByReference copy = buffer(100);
		// The 640x480 crop at (160,120) is scaled to 320x240 in I420, which needs 320 * 240 * 3 /
		// 2 = 115200 bytes. A 100-byte buffer is refused and its length is set to 115200 for the
		// retry.
		assertEquals(UVS_ERR_NOT_ENOUGH_BUFFER, dev.CopyVideoFrame(convert, copy, 1000));
		assertEquals(320 * 240 * 3 / 2, copy.nFrameDataLen);
		copy = buffer(copy.nFrameDataLen);
		assertEquals(UVS_OK, dev.CopyVideoFrame(convert, copy, 1000));
		assertArrayEquals(new int[] {uvs_frame_video_I420, 320, 240}, new int[] {copy.nFrameType, copy.Info0.nVideoWidth, copy.Info1.nVideoHeight});
		convert.nCropWidth = 1920;
		// A crop 1920 wide starting at left 160 would run past the 1920-pixel frame.
		assertEquals(UVS_ERR_INVALIDARG, dev.CopyVideoFrame(convert, copy, 1000));

		convert.nFrameType = uvs_frame_video_RGB24;
		convert.nCropWidth = 0;
		Path snapshot = tmp.resolve("snapshot.rgb");
		assertEquals(UVS_OK, dev.SaveVideoSnapshot(snapshot.toString(), convert, 90));
		byte[] rgb = Files.readAllBytes(snapshot);
		// With a crop width of 0, the snapshot still comes out at the 320x240 scale size, at 3
		// bytes per pixel: 230400 bytes. Byte 3 * 160 is pixel 160, halfway across the first row.
		assertEquals(320 * 240 * 3, rgb.length);
		// The device's picture is a grey ramp across each row: equal channels, and not one colour.
		assertTrue(rgb[0] == rgb[1] && rgb[1] == rgb[2] && rgb[0] != rgb[3 * 160]);
	}

	@Test
	void handsOnAudioFrames() throws InterruptedException {
		AudioFormat.ByReference format = new AudioFormat.ByReference();
		// The default format is read and set again with the MP3 codec, so only the encoder
		// changes.
		dev.GetAudioProperty(format, new IntByReference());
		dev.SetAudioProperty(format, uvs_audio_codec_MP3);
		assertEquals(UVS_OK, dev.SetAudioRawFrameCallback(onFrame, null));
		assertEquals(UVS_OK, dev.SetAudioEncodeFrameCallback(onEncoded, null));
		dev.Run();
		Thread.sleep(200);
		FrameInfo pcm = frames.get(0);
		// Each PCM frame holds 960 samples per channel, 20 ms at 48000 Hz. At 2 channels and 2
		// bytes per sample that is 960 * 4 = 3840 bytes.
		assertArrayEquals(new int[] {uvs_frame_audio_PCM, 2, 16, 48000, 960 * 4},
				new int[] {pcm.nFrameType, pcm.Info0.nAudioChannels, pcm.Info1.nAudioBitsPerSample, pcm.Info2.nAudioSamplesPerSec, pcm.nFrameDataLen});
		assertEquals(uvs_frame_audio_MP3, encoded.get(0).nFrameType);

		FrameInfo.ByReference f = new FrameInfo.ByReference();
		assertEquals(UVS_OK, dev.LockAudioRawFrame(f, 1000));
		assertEquals(960 * 4, f.nFrameDataLen);
		assertEquals(UVS_OK, dev.UnlockAudioRawFrame());
		FrameInfo.ByReference copy = buffer(16);
		assertEquals(UVS_ERR_NOT_ENOUGH_BUFFER, dev.CopyAudioRawFrame(copy, 1000));
		// A 16-byte buffer is refused and its length is rewritten to the 3840 bytes needed.
		assertEquals(960 * 4, copy.nFrameDataLen);
		copy = buffer(copy.nFrameDataLen);
		assertEquals(UVS_OK, dev.CopyAudioRawFrame(copy, 1000));
	}

	@Test
	void servesRtsp() {
		UrlInfo.ByReference url = new UrlInfo.ByReference();
		// No URL exists before the server starts.
		assertEquals(UVS_ERR_NOT_READY, dev.RTSPGetURL(0, url));
		// WinDef.USHORT carries the port as an unsigned 16-bit value. The URL then ends in that
		// port and the path "live", with any host name matched by [^/:]+.
		assertEquals(UVS_OK, dev.RTSPStart(0, new WinDef.USHORT(8554), true, "live", null));
		assertEquals(UVS_OK, dev.RTSPGetURL(0, url));
		assertTrue(Native.toString(url.szURL).matches("rtsp://[^/:]+:8554/live"), Native.toString(url.szURL));
		assertEquals(UVS_OK, dev.RTSPStop(0));
		assertEquals(UVS_ERR_NOT_READY, dev.RTSPStop(0));
	}

	@Test
	void sendsRtmp() {
		UrlInfo.ByReference url = new UrlInfo.ByReference();
		// An empty URL is refused. After RTMPStop, asking for the send URL is UVS_ERR_NOT_READY.
		assertEquals(UVS_ERR_INVALIDARG, dev.RTMPSend(0, "", true));
		assertEquals(UVS_OK, dev.RTMPSend(0, "rtmp://localhost/live/key", true));
		assertEquals(UVS_OK, dev.RTMPGetSendURL(0, url));
		assertEquals("rtmp://localhost/live/key", Native.toString(url.szURL));
		assertEquals(UVS_OK, dev.RTMPStop(0));
		assertEquals(UVS_ERR_NOT_READY, dev.RTMPGetSendURL(0, url));
	}

	@Test
	void streamsNdiInOrder() {
		// The order is enforced: create, then config, then start. Destroy is refused while
		// sending, so stop comes first. Once destroyed, NDIStop is UVS_ERR_NOT_READY.
		assertEquals(UVS_ERR_NOT_READY, dev.NDIStart(true));
		assertEquals(UVS_OK, dev.NDICreate("selbeVio", "public", "", false));
		assertEquals(UVS_ERR_NOT_READY, dev.NDIStart(true));
		assertEquals(UVS_OK, dev.NDIConfig(new VideoFrameConvert(), 0));
		assertEquals(UVS_OK, dev.NDIStart(true));
		assertEquals(UVS_ERR_NOT_READY, dev.NDIDestory());
		assertEquals(UVS_OK, dev.NDIStop());
		assertEquals(UVS_OK, dev.NDIDestory());
		assertEquals(UVS_ERR_NOT_READY, dev.NDIStop());
	}

	@Test
	void judgesResultsAndPacksColors() {
		assertTrue(selbeVioDev.isSuccessed(UVS_OK));
		assertFalse(selbeVioDev.isSuccessed(UVS_ERR));
		assertTrue(selbeVioDev.isFailed(UVS_ERR_INVALIDARG));
		// getColor drops alpha and reverses the channels. Red 0x12 goes to the low byte, green
		// 0x34 to the middle and blue 0x56 to the high byte, while alpha 0x78 is lost, giving
		// 0x563412.
		assertEquals(0x563412, selbeVioDev.getColor(new Color(0x12, 0x34, 0x56, 0x78)));
	}
}
