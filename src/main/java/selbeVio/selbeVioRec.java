/*
 * A Swing window that previews a capture device and records its encoded output to files through
 * selbeVioDev and the selbeVioSDK constants and structures. When the window opens, sampleRun opens
 * the device, starts it, starts the preview in displayPanel and fills the frame-rate choices. The
 * record button turns each combo box selection into an SDK value, sets the encode config, starts
 * encoding and then recording, and starts a Timer that polls encode status each second. uvsDev,
 * recording, paused and timer are shared by the handlers, and closing the window stops and closes
 * the device.
 */
package selbeVio;

import com.sun.jna.ptr.IntByReference;

import java.awt.EventQueue;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * All device calls use channel 0, and every handler runs only after sampleRun has assigned uvsDev.
 */
public class selbeVioRec extends JFrame {

	private JPanel contentPane;
	private Panel displayPanel;
	private JComboBox<String> videoEncComboBox;
	private JComboBox<String> audioEncComboBox;
	private JComboBox<String> encUsageComboBox;
	private JComboBox<String> bitrateComboBox;
	private JComboBox<String> frameRateComboBox;
	private JComboBox<String> maxBitrateComboBox;
	private JComboBox<String> cropComboBox;
	private JComboBox<String> rateControlComboBox;
	private JComboBox<String> scaleComboBox;
	private JComboBox<String> scaleUsageComboBox;
	private JTextField saveTextField;
	private JTextField cloneTextField;
	private JComboBox<String> durationComboBox;
	private JComboBox<String> sizeComboBox;
	private JTextField statusTextField;
	private JButton pauseButton;

	/**
	 * A new Timer is created on each successful start and cancelled on stop, so at most one status
	 * poller runs while recording.
	 */
	private Timer timer;
	/**
	 * Assigned in sampleRun whether or not the open result succeeded; sampleStop checks only for
	 * null.
	 */
	private selbeVioDev uvsDev;
	/**
	 * True only after both EncodeStart and RecordStart succeeded, and false again once the stop
	 * branch of recordStart runs.
	 */
	private boolean recording;
	/**
	 * Meaningful only while recording; recordPause forces it back to false when not recording.
	 */
	private boolean paused;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The frame is built and shown on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					selbeVioRec frame = new selbeVioRec();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public selbeVioRec() {
		// windowOpened fires once, when the frame first becomes visible, so the preview starts
		// after displayPanel is shown; windowClosing releases the device before the EXIT_ON_CLOSE
		// exit.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				sampleRun();
			}
			@Override
			public void windowClosing(WindowEvent e) {
				sampleStop();
			}
		});
		setTitle(getClass().getSimpleName());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(800, 750);
		setLocationRelativeTo(null);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(2, 2, 2, 2));
		setContentPane(contentPane);
		// Six columns and ten rows: row 0 grows and holds the preview across all columns, and rows
		// 1 to 9 hold the option pairs and buttons.
		contentPane.setLayout(new MigLayout("", "[][grow][grow][][grow][grow]", "[grow][][][][][][][][][]"));
		displayPanel = new Panel();
		contentPane.add(displayPanel, "cell 0 0 6 1,grow");
		JLabel lblVideoEncoder = new JLabel("Video Encoder");
		contentPane.add(lblVideoEncoder, "cell 0 1");
		// The order of every options array here must match the index-parallel value arrays in
		// recordStart, since selections are mapped by index alone.
		String[] venc = {"Intel GPU H264", "Intel GPU H265", "Nvidia GPU H264", "Nvidia GPU H265", "Software Open H264", "Software X264"};
		videoEncComboBox = new JComboBox<>(venc);
		contentPane.add(videoEncComboBox, "cell 1 1 2 1,growx");
		JLabel lblAudioEncoder = new JLabel("Audio Encoder");
		contentPane.add(lblAudioEncoder, "cell 3 1");
		String[] aenc = {"None","AAC", "MP3"};
		audioEncComboBox = new JComboBox<>(aenc);
		contentPane.add(audioEncComboBox, "cell 4 1 2 1,growx");
		JLabel lblVideoEncodeUsage = new JLabel("Video Encode Usage");
		contentPane.add(lblVideoEncodeUsage, "cell 0 2");
		String[] encUsage = {"High Performance", "Balance", "High Quality"};
		encUsageComboBox = new JComboBox<>(encUsage);
		contentPane.add(encUsageComboBox, "cell 1 2 2 1,growx");
		JLabel lblVideoEncodeBitrate = new JLabel("Video Encode Bitrate");
		contentPane.add(lblVideoEncodeBitrate, "cell 3 2");
		String[] bitrate = {"4000Kbps", "8000Kbps", "10000Kbps"};
		bitrateComboBox = new JComboBox<>(bitrate);
		contentPane.add(bitrateComboBox, "cell 4 2 2 1,growx");
		JLabel lblVideoEncodeFrameRate = new JLabel("Video Encode Frame Rate");
		contentPane.add(lblVideoEncodeFrameRate, "cell 0 3");
		// Left empty here; sampleRun adds the entries once the device reports its frame rate.
		frameRateComboBox = new JComboBox<>();
		contentPane.add(frameRateComboBox, "cell 1 3 2 1,growx");
		JLabel lblVideoEncodeMaxBitrate = new JLabel("Video Encode Max Bitrate");
		contentPane.add(lblVideoEncodeMaxBitrate, "cell 3 3");
		String[] maxbitrate = {"10000Kbps", "12000Kbps", "16000Kbps"};
		maxBitrateComboBox = new JComboBox<>(maxbitrate);
		contentPane.add(maxBitrateComboBox, "cell 4 3 2 1,growx");
		JLabel lblVideoEncodeCrop = new JLabel("Video Encode Crop");
		contentPane.add(lblVideoEncodeCrop, "cell 0 4");
		String[] crop = {"None", "320x240", "640x480", "1280x720"};
		cropComboBox = new JComboBox<>(crop);
		contentPane.add(cropComboBox, "cell 1 4 2 1,growx");
		JLabel lblVideoBitrateControl = new JLabel("Video Bitrate Control");
		contentPane.add(lblVideoBitrateControl, "cell 3 4");
		String[] rc = {"CBR", "CQP", "VBR"};
		rateControlComboBox = new JComboBox<>(rc);
		contentPane.add(rateControlComboBox, "cell 4 4 2 1,growx");
		JLabel lblVideoScale = new JLabel("Video Scale(After Crop)");
		contentPane.add(lblVideoScale, "cell 0 5");
		String[] scale = {"None", "320x240", "640x480", "1280x720", "1920x1080"};
		scaleComboBox = new JComboBox<>(scale);
		contentPane.add(scaleComboBox, "cell 1 5 2 1,growx");
		JLabel lblVideoScaleUsage = new JLabel("Video Scale Usage");
		contentPane.add(lblVideoScaleUsage, "cell 3 5");
		String[] scaleUsage = {"High Performance", "Balance", "Quality", "High Quality"};
		scaleUsageComboBox = new JComboBox<>(scaleUsage);
		contentPane.add(scaleUsageComboBox, "cell 4 5 2 1,growx");
		JLabel lblRecordFileSavePath = new JLabel("Record File Save Path");
		contentPane.add(lblRecordFileSavePath, "cell 0 6");
		// The default save folder is the process working directory.
		saveTextField = new JTextField(System.getProperty("user.dir"));
		contentPane.add(saveTextField, "cell 1 6 5 1,growx");
		saveTextField.setColumns(10);
		JLabel lblRecordClone = new JLabel("Record Clone(Optional)");
		contentPane.add(lblRecordClone, "cell 0 7");
		cloneTextField = new JTextField();
		contentPane.add(cloneTextField, "cell 1 7 5 1,growx");
		cloneTextField.setColumns(10);
		JLabel lblRecordFileDuration = new JLabel("Record File Duration");
		contentPane.add(lblRecordFileDuration, "cell 0 8");
		String[] dur = {"None", "1min", "5min", "15min"};
		durationComboBox = new JComboBox<>(dur);
		contentPane.add(durationComboBox, "cell 1 8 2 1,growx");
		JLabel lblRecordFileSize = new JLabel("Record File Size");
		contentPane.add(lblRecordFileSize, "cell 3 8");
		String[] sz = {"None", "128MB", "256MB", "512MB"};
		sizeComboBox = new JComboBox<>(sz);
		contentPane.add(sizeComboBox, "cell 4 8 2 1,growx");
		JLabel lblVideoEncodeStatus = new JLabel("Video Encode Status");
		contentPane.add(lblVideoEncodeStatus, "cell 0 9");
		statusTextField = new JTextField();
		statusTextField.setEditable(false);
		contentPane.add(statusTextField, "cell 1 9 3 1,growx");
		statusTextField.setColumns(10);
		JButton recordButton = new JButton("Record Start");
		recordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				recordStart(event);
			}
		});
		contentPane.add(recordButton, "cell 4 9,growx");
		pauseButton = new JButton("Record Pause");
		pauseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				recordPause();
			}
		});
		contentPane.add(pauseButton, "cell 5 9,growx");
	}

	/**
	 * Returns null for a null or empty folder; otherwise it adds a separator if needed and appends
	 * the name pattern, so a folder "rec" becomes "rec" + separator + "%Y%M%D_%H%m%s_%i.mp4".
	 */
	private String getFileName(String str) {
		if(str == null || str.isEmpty())	return null;
		if(!str.endsWith(File.separator))	str += File.separator;
		str += "%Y%M%D_%H%m%s_%i.mp4";
		return str;
	}

	private void recordStart(ActionEvent event) {
		// The stop branch stops recording before encoding. recordPause, now called with recording
		// false, clears paused and resets the pause label.
		if(recording) {
			uvsDev.RecordStop(0);
			uvsDev.EncodeStop(0);
			recording = false;
			recordPause();	// reset pause button
			timer.cancel();
		} else {
			// Each value array is indexed by its combo box's selected index; an index out of
			// range, such as -1 for no selection, leaves the default or config value unchanged.
			int[] videoEnc = {
					selbeVioSDK.uvs_video_codec_intel_h264,
					selbeVioSDK.uvs_video_codec_intel_h265,
					selbeVioSDK.uvs_video_codec_nvidia_h264,
					selbeVioSDK.uvs_video_codec_nvidia_h265,
					selbeVioSDK.uvs_video_codec_sw_h264,
					selbeVioSDK.uvs_video_codec_sw_x264,
			};
			int[] audioEnc = {
					selbeVioSDK.uvs_audio_codec_none,
					selbeVioSDK.uvs_audio_codec_AAC,
					selbeVioSDK.uvs_audio_codec_MP3,
			};
			int[] encUsage = {
					selbeVioSDK.uvs_target_usage_performance,
					selbeVioSDK.uvs_target_usage_balance,
					selbeVioSDK.uvs_target_usage_quality,
			};
			int[] bitrate = {
					4000,
					8000,
					10000,
			};
			int[] maxBitrate = {
					10000,
					12000,
					16000,
			};
			int[] rateControl = {
					selbeVioSDK.uvs_video_rcmode_CBR,
					selbeVioSDK.uvs_video_rcmode_CQP,
					selbeVioSDK.uvs_video_rcmode_VBR,
			};
			// Rows are {x, y, width, height}. Every non-zero crop starts at 960/6 = 160, 720/6 =
			// 120, and the "None" row is all zeros.
			int[][] cropRect = {
					{0, 0, 0, 0},
					{960/6, 720/6, 320, 240},
					{960/6, 720/6, 640, 480},
					{960/6, 720/6, 1280, 720},
			};
			int[][] scaleSize = {
					{0, 0},
					{320, 240},
					{640, 480},
					{1280, 720},
					{1920, 1080},
			};
			int[] scaleUsage = {
					selbeVioSDK.uvs_scale_usage_performance,
					selbeVioSDK.uvs_scale_usage_balance,
					selbeVioSDK.uvs_scale_usage_quality,
					selbeVioSDK.uvs_scale_usage_high_quality,
			};
			// Durations are in milliseconds, for example 5*60*1000 = 300000 for "5min"; 0 goes
			// with "None".
			int[] fileDuration = {
					0,
					60*1000,		// 1min
					5*60*1000,		// 5min
					15*60*1000,		// 15min
			};
			// Each size is 1024 times its megabyte count, for example 128*1024 = 131072 for
			// "128MB"; 0 goes with "None".
			int[] fileSize = {
					0,
					128*1024,	// 128MB
					256*1024,	// 256MB
					512*1024,	// 512MB
			};

			// vEnc starts as "none", so the method returns before touching the device if no valid
			// video encoder is selected.
			int vEnc = selbeVioSDK.uvs_video_codec_none, aEnc = selbeVioSDK.uvs_audio_codec_none, index;
			index = videoEncComboBox.getSelectedIndex();
			if(index >= 0 && index < videoEnc.length)	vEnc = videoEnc[index];
			index = audioEncComboBox.getSelectedIndex();
			if(index >= 0 && index < audioEnc.length)	aEnc = audioEnc[index];
			if(vEnc == selbeVioSDK.uvs_video_codec_none)		return;

			selbeVioSDK.VideoEncodeConfig config = new selbeVioSDK.VideoEncodeConfig();
			config.nCodecProfile = selbeVioSDK.uvs_codec_profile_auto;
			// The quality value is fixed at 25, whatever the other choices are.
			config.nQuality = 25;
			index = encUsageComboBox.getSelectedIndex();
			if(index >= 0 && index < encUsage.length)	config.nTargetUsage = encUsage[index];
			index = bitrateComboBox.getSelectedIndex();
			if(index >= 0 && index < bitrate.length)	config.nBitRate = bitrate[index];
			index = frameRateComboBox.getSelectedIndex();
			// Index 0 is the "Default( ... )" entry and -1 means the box is empty; both give 0.
			// Any other entry is parsed, so "30.00" gives 30.0.
			config.fFrameRate = index <= 0 ? 0 : Float.parseFloat(frameRateComboBox.getItemAt(index));
			// The GOP length is the frame rate truncated to an int, so 29.97 gives 29 and the
			// default rate gives 0.
			config.nGOPLength = (int)config.fFrameRate;
			index = maxBitrateComboBox.getSelectedIndex();
			if(index >= 0 && index < maxBitrate.length)	config.nMaxBitRate = maxBitrate[index];
			index = rateControlComboBox.getSelectedIndex();
			if(index >= 0 && index < rateControl.length)	config.nRcmode = rateControl[index];
			index = cropComboBox.getSelectedIndex();
			if(index >= 0 && index < cropRect.length) {
				config.nCropX = cropRect[index][0];
				config.nCropY = cropRect[index][1];
				config.nCropW = cropRect[index][2];
				config.nCropH = cropRect[index][3];
			}
			index = scaleComboBox.getSelectedIndex();
			if(index >= 0 && index < scaleSize.length) {
				config.nDstWidth = scaleSize[index][0];
				config.nDstHeight = scaleSize[index][1];
			}
			index = scaleUsageComboBox.getSelectedIndex();
			if(index >= 0 && index < scaleUsage.length) {
				config.nScaleUsage = scaleUsage[index];
			}

			int dur = 0, sz = 0;
			index = durationComboBox.getSelectedIndex();
			if(index >= 0 && index < fileDuration.length)	dur = fileDuration[index];
			index = sizeComboBox.getSelectedIndex();
			if(index >= 0 && index < fileSize.length)	sz = fileSize[index];

			String savePath = saveTextField.getText();
			String clonePath = cloneTextField.getText();
			// At least one path is required. A clone path equal to the save path is dropped, and
			// an empty clone path becomes null through getFileName.
			if(savePath.isEmpty() && clonePath.isEmpty())	return;
			if(savePath.equals(clonePath))	clonePath = null;

			// If the config is rejected, the method returns with recording still false and the
			// button label unchanged.
			if(selbeVioDev.isFailed(uvsDev.SetVideoEncodeConfig(0, vEnc, config)))	return;
			uvsDev.SetRecordMetaData(0, "Sample", "selbeVioRec", "UVSLib", "test", "test");
			boolean audio = aEnc != selbeVioSDK.uvs_audio_codec_none;
			// The && means RecordStart is attempted only after EncodeStart succeeds. recording is
			// true only if both succeed; otherwise the encoder is stopped again.
			recording = selbeVioDev.isSuccessed(uvsDev.EncodeStart(0)) && selbeVioDev.isSuccessed(uvsDev.RecordStart(0, getFileName(savePath), getFileName(clonePath), audio, true, sz, dur));
			if(!recording)	uvsDev.EncodeStop(0);
			if(recording) {
				// The task runs at once and then every 1000 ms on the Timer's own thread, which
				// writes the status text field directly.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						selbeVioSDK.VideoEncodeStatus.ByReference status = new selbeVioSDK.VideoEncodeStatus.ByReference();
						if(selbeVioDev.isSuccessed(uvsDev.GetVideoEncodeStatus(0, status))) {
							// "#.00" keeps two decimals and drops a leading zero, so 29.97 shows
							// "29.97" and 0.5 shows ".50"; it uses the default locale.
							DecimalFormat formatter = new DecimalFormat("#.00");
							statusTextField.setText("Input Frames:" + status.nInputFrames +" (" + formatter.format(status.fInputFrameRate) + "fps)"
									+ " Encode Frames:" + status.nEncodeFrames +" (" + formatter.format(status.fEncodeFrameRate) + "fps)");
						}
					}
				}, 0, 1000);
			}
		}
		((JButton)event.getSource()).setText(recording ? "Record Stop" : "Record Start");
	}

	/**
	 * While recording, it passes the state before the toggle to RecordPause and then flips it, so
	 * the first click passes false and sets paused to true.
	 */
	private void recordPause() {
		if(recording) {
			uvsDev.RecordPause(0, paused, true);
			paused = !paused;
		} else {
			paused = false;
		}
		pauseButton.setText(paused ? "Record Resume" : "Record Pause");
	}

	private void sampleRun() {
		IntByReference r = new IntByReference();
		// The open result code is written into r, and the device is run and previewed only if that
		// code succeeds.
		uvsDev = new selbeVioDev(0, 0, r);
		if(selbeVioDev.isSuccessed(r.getValue())) {
			uvsDev.Run();
			uvsDev.PreviewStart(displayPanel, selbeVioSDK.uvs_disp_type_d3d);
			// The default selections are the first encode usage ("High Performance") and the third
			// rate control ("VBR").
			encUsageComboBox.setSelectedIndex(0);
			rateControlComboBox.setSelectedIndex(2);
			selbeVioSDK.VideoFormat.ByReference format = new selbeVioSDK.VideoFormat.ByReference();
			if(selbeVioDev.isSuccessed(uvsDev.GetVideoProperty(format))) {
				// The rates use a decimal point in every locale, so Float.parseFloat reads them back.
				DecimalFormat formatter = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
				frameRateComboBox.addItem("Default( " + formatter.format(format.frameRate) + " )");
				// The second entry is half the device rate, so a reported 60 gives "Default( 60.00
				// )" and "30.00".
				frameRateComboBox.addItem(formatter.format(format.frameRate / 2));
			}
		}
	}
	/**
	 * Stop is called before Close, and both are skipped if sampleRun never assigned uvsDev.
	 */
	private void sampleStop() {
		if(uvsDev != null) {
			uvsDev.Stop();
			uvsDev.Close();
		}
	}
}
