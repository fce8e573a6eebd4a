/*
 * Declares the JNA binding to the native UVSMedia library: status and option constants, the
 * methods JNA routes to same-named native exports, and the Structure classes whose memory those
 * calls read and write. uvs_dev_open returns the Pointer handle that the pVideo parameter of most
 * other methods takes, and uvs_dev_close takes it back. Before a call, JNA copies each Structure
 * argument's Java fields into native memory. After the call it reads them back, so getters hand
 * over a structure or IntByReference for the native side to fill. Native code calls back into Java
 * through the DeviceCallback and FrameCallback interfaces.
 */
package selbeVio;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Collections;
import java.util.List;

/**
 * Each method binds to the native export with exactly its Java name, because Native.load gets no
 * function mapper. JNA looks the symbol up on first invocation, so a misspelled method fails with
 * UnsatisfiedLinkError only when called. Arguments follow JNA's default mapping: a String becomes
 * a NUL-terminated char pointer in the platform encoding, a boolean a four-byte int, and a
 * Structure a pointer to its memory.
 */
public interface selbeVioSDK extends StdCallLibrary {

    /**
     * Loading happens when INSTANCE is first touched, and it throws UnsatisfiedLinkError if
     * UVSMedia cannot be found. The int and String constants are compile-time constants, so
     * reading them never triggers the load. The stdcall convention that StdCallLibrary selects is
     * kept on 32-bit Windows, where it matters; elsewhere JNA refuses it, so the C one is named.
     */
    selbeVioSDK INSTANCE = Native.load("UVSMedia", selbeVioSDK.class, Collections.singletonMap(OPTION_CALLING_CONVENTION,
            Platform.isWindows() && !Platform.is64Bit() ? STDCALL_CONVENTION : Function.C_CONVENTION));

    /**
     * UVS_OK is zero and the ten failure codes run from -1 down to -10, so a result below UVS_OK
     * matches every listed failure.
     */
    int UVS_OK = 0;
    int UVS_ERR = -1;
    int UVS_ERR_OUTOFMEMORY = -2;
    int UVS_ERR_INVALIDARG = -3;
    int UVS_ERR_WAIT_TIMEOUT = -4;
    int UVS_ERR_NOT_INITIALIZED = -5;
    int UVS_ERR_NOT_ENOUGH_BUFFER = -6;
    int UVS_ERR_NOT_READY = -7;
    int UVS_ERR_NOT_SUPPORT = -8;
    int UVS_ERR_FILE_OPEN = -9;
    int UVS_ERR_ALREADY_EXISTS = -10;

    /**
     * Shares the value -1 with UVS_ERR, so an int holding it cannot be told apart from that status
     * without knowing which group it came from.
     */
    int UVS_STREAM_ALL = -1;

    int uvs_dev_video_capture = 0;
    int uvs_dev_audio_capture = 1;
    int uvs_dev_audio_renderer = 2;

    /**
     * Fixes the length of the inline byte arrays in DevInfo and OSDFontInfo; changing it changes
     * those structures' sizes and every field offset after them.
     */
    int UVS_NAME_LEN = 128;

    int uvs_dev_closed = 0;
    int uvs_dev_changed = 1;

    int uvs_video_codec_none = 0;
    int uvs_video_codec_hw_h264 = 1;
    int uvs_video_codec_hw_h265 = 2;
    int uvs_video_codec_hw_jpeg = 3;
    int uvs_video_codec_intel_h264 = 4;
    int uvs_video_codec_intel_h265 = 5;
    int uvs_video_codec_intel_jpeg = 6;
    int uvs_video_codec_nvidia_h264 = 7;
    int uvs_video_codec_nvidia_h265 = 8;
    int uvs_video_codec_sw_h264 = 9;
    int uvs_video_codec_sw_x264 = 10;

    int uvs_draw_stretch = 0;
    int uvs_draw_center = 1;

    int uvs_property_audio_source_filter = 0;
    int uvs_property_video_crossbar = 1;
    int uvs_property_video_source_filter = 2;
    int uvs_property_video_preview_pin = 3;
    int uvs_property_video_capture_pin = 4;

    int uvs_dev_run = 0;
    int uvs_dev_pause = 1;
    int uvs_dev_stop = 2;

    /**
     * Codes are grouped by range: raw video formats take 1 to 14, JPEG 37, H.264 frame kinds 40 to
     * 43, H.265 50 to 53 and audio 70 to 72.
     */
    int uvs_frame_NONE = 0;
    int uvs_frame_video_YUY2 = 1;
    int uvs_frame_video_UYVY = 2;
    int uvs_frame_video_YV12 = 3;
    int uvs_frame_video_I420 = 4;
    int uvs_frame_video_NV12 = 5;
    int uvs_frame_video_NV21 = 6;
    int uvs_frame_video_I422 = 7;
    int uvs_frame_video_I444 = 8;
    int uvs_frame_video_BGR24 = 9;
    int uvs_frame_video_RGB24 = 10;
    int uvs_frame_video_ARGB32 = 11;
    int uvs_frame_video_RGBA32 = 12;
    int uvs_frame_video_ABGR32 = 13;
    int uvs_frame_video_BGRA32 = 14;
    int uvs_frame_video_JPEG = 37;
    int uvs_frame_video_H264_IDR = 40;
    int uvs_frame_video_H264_I = 41;
    int uvs_frame_video_H264_P = 42;
    int uvs_frame_video_H264_B = 43;
    int uvs_frame_video_H265_IDR = 50;
    int uvs_frame_video_H265_I = 51;
    int uvs_frame_video_H265_P = 52;
    int uvs_frame_video_H265_B = 53;
    int uvs_frame_audio_PCM = 70;
    int uvs_frame_audio_MP3 = 71;
    int uvs_frame_audio_AAC = 72;

    int uvs_audio_codec_none = 0;
    int uvs_audio_codec_MP3 = 1;
    int uvs_audio_codec_AAC = 2;

    int uvs_source_any = 0;
    int uvs_source_preview = 1;
    int uvs_source_capture = 2;

    int uvs_video_brightness = 0;
    int uvs_video_contrast = 1;
    int uvs_video_hue = 2;
    int uvs_video_saturation = 3;
    int uvs_video_sharpness = 4;
    int uvs_video_gamma = 5;
    int uvs_video_gain = 6;

    int uvs_target_usage_performance = 0;
    int uvs_target_usage_balance = 1;
    int uvs_target_usage_quality = 2;

    int uvs_codec_profile_auto = 0;
    int uvs_codec_profile_baseline = 1;
    int uvs_codec_profile_main = 2;
    int uvs_codec_profile_high = 3;

    int uvs_avc_entropy_CABAC = 0;
    int uvs_avc_entropy_CAVLC = 1;

    int uvs_video_rcmode_VBR = 0;
    int uvs_video_rcmode_CBR = 1;
    int uvs_video_rcmode_CQP = 2;
    int uvs_video_rcmode_AVBR = 3;

    int uvs_scale_usage_performance = 0;
    int uvs_scale_usage_balance = 1;
    int uvs_scale_usage_quality = 2;
    int uvs_scale_usage_high_quality = 3;

    /**
     * Sets RecFileName's inline array to 256 bytes, so each element of a RecFileName array
     * occupies exactly that many bytes.
     */
    int UVS_FILENAME_LEN = 256;

    int uvs_disp_type_ddraw = 0;
    int uvs_disp_type_d3d = 1;

    /**
     * The preview-only pair sits exactly 256 above the preview-enc pair: 0 and 255 against 256 and
     * 511.
     */
    int uvs_osd_index_preview_enc = 0;
    int uvs_time_osd_index_preview_enc = 255;
    int uvs_osd_index_preview_only = 256;
    int uvs_time_osd_index_preview_only = 511;

    /**
     * The Java escape \0 puts a NUL char at the end. JNA appends its own terminator when it passes
     * a String, so native code sees the text end at the same point either way.
     */
    String UVS_TIMEMODE_YMD_24H = "%Y-%M-%D %H:%m:%s\0";
    String UVS_TIMEMODE_MDY_12H = "%N %D %Y %h:%m:%s %t\0";

    /**
     * Regular is zero and the others are powers of two, except bold_italic, which is bold|italic
     * (1|2 = 3). Underline, strikeout and cleartype can be OR-ed onto any of them, e.g.
     * bold|underline = 5.
     */
    int uvs_font_style_regular = 0;
    int uvs_font_style_bold = 1;
    int uvs_font_style_italic = 2;
    int uvs_font_style_bold_italic = 3;
    int uvs_font_style_underline = 4;
    int uvs_font_style_strikeout = 8;
    int uvs_font_style_cleartype = 16;

    /**
     * Each flag is a single bit, so they combine with OR. Centred text on a centred line, for
     * example, is 0x010|0x080 = 0x090.
     */
    int uvs_string_format_regular = 0;
    int uvs_string_rect_multiple_lines = 0x001;
    int uvs_string_direction_vertical = 0x002;
    int uvs_string_direction_right_to_left = 0x004;
    int uvs_string_align_style_near = 0x008;
    int uvs_string_align_style_center = 0x010;
    int uvs_string_align_style_far = 0x020;
    int uvs_string_line_align_style_near = 0x040;
    int uvs_string_line_align_style_center = 0x080;
    int uvs_string_line_align_style_far = 0x100;
    int uvs_string_trmming_character = 0x200;
    int uvs_string_trmming_word = 0x400;
    int uvs_string_trmming_ellipsis_character = 0x800;
    int uvs_string_trmming_ellipsis_word = 0x1000;
    int uvs_string_trmming_ellipsis_path = 0x2000;

    int uvs_dash_style_solid = 0;
    int uvs_dash_style_dash = 1;
    int uvs_dash_style_dot = 2;
    int uvs_dash_style_dash_dot = 3;

    /**
     * From 5 on the actions come in get/set pairs, odd for get and even for set, ending with
     * get_blink 17 and set_blink 18.
     */
    int uvs_osd_enable = 0;
    int uvs_osd_delete = 1;
    int uvs_osd_delete_all = 2;
    int uvs_osd_get_count = 3;
    int uvs_osd_get_size = 4;
    int uvs_osd_get_position = 5;
    int uvs_osd_set_position = 6;
    int uvs_osd_get_font_size = 7;
    int uvs_osd_set_font_size = 8;
    int uvs_osd_get_color = 9;
    int uvs_osd_set_color = 10;
    int uvs_osd_get_opacity = 11;
    int uvs_osd_set_opacity = 12;
    int uvs_osd_get_clip_position = 13;
    int uvs_osd_set_clip_position = 14;
    int uvs_osd_get_clip_size = 15;
    int uvs_osd_set_clip_size = 16;
    int uvs_osd_get_blink = 17;
    int uvs_osd_set_blink = 18;

    int uvs_rotate_none = 0;
    int uvs_rotate_90 = 1;
    int uvs_rotate_180 = 2;
    int uvs_rotate_270 = 3;

    int DEV_SDK_URL_LEN = 256;

    //////////////////////////////////////////////////////////////////////////

    /**
     * @brief Device event callback
     * @param nEventType Event type of device, uvs_dev_closed, uvs_dev_changed
     * @param pszDevName Device name ,the string is ended with '\0'
     * @param pDevPathUrl Device path URL, the string is ended with '\0'
     * @param pUserData App User Data pointer
     */
    interface DeviceCallback extends StdCallCallback {
        /**
         * pszDevName is typed as a DevInfo, so JNA builds a structure from the incoming pointer
         * and reads its 128-byte name array before func runs. Being a StdCallCallback, it uses
         * stdcall on 32-bit Windows and C elsewhere.
         */
        int func(int nEventType, DevInfo pszDevName, Pointer pDevPathUrl, Pointer pUserData);
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * @brief Frame callback
     * @param pVideo Device handle
     * @param pFrameInfo Frame information
     * @param pUserData App User Data pointer
     */
    interface FrameCallback extends Callback {
        /**
         * A plain JNA Callback uses the C calling convention. The FrameInfo argument is read from
         * native memory before func runs, so its pFrameDataBuf still points into native memory the
         * Java side does not own.
         */
        int func(Pointer pVideo, FrameInfo pFrameInfo, Pointer pUserData);
    }

    //////////////////////////////////////////////////////////////////////////

    int uvs_media_init(int nFlags);

    void uvs_media_exit();

    int uvs_get_version();

    /**
     * JNA passes a Structure[] as one contiguous block, so the array must come from new
     * DevInfo().toArray(n); separately constructed elements make JNA throw
     * IllegalArgumentException. After the call JNA reads every element back, and nArrayLen carries
     * an int each way through its shared memory.
     */
    int uvs_enum_device(int nDevType, DevInfo[] pDevNames, IntByReference nArrayLen);

    /**
     * JNA frees a callback's native stub once the Java object is garbage collected. The
     * DeviceCallback passed here must stay strongly referenced for as long as native code may
     * invoke it.
     */
    int uvs_set_device_callback(DeviceCallback pDeviceCB, Pointer pUserData);

    int uvs_get_device_count();

    int uvs_query_video_encoder(Pointer pVideo, int nEncoderType);

    int uvs_set_nosignal_image(String pBuf, int nBufLen, int nFormat);

    /**
     * The returned Pointer is opaque to Java and is the handle later passed as pVideo. pnResult
     * receives an int written by the native side.
     */
    Pointer uvs_dev_open(DevInfo pDevName, IntByReference pnResult);

    int uvs_dev_close(Pointer pVideo);

    int uvs_set_audio_device(Pointer pVideo, int nDevType, DevInfo pszDevName);

    int uvs_create_property_page(Pointer pVideo, int nTabType, WinDef.HWND hWndParent, int L, int T, String lpsCaption);

    int uvs_dev_control(Pointer pVideo, int nAction);

    int uvs_get_audio_property(Pointer pVideo, AudioFormat.ByReference pFormat, IntByReference pnAudioEncType);

    /**
     * nAudioEncType takes a uvs_audio_codec_ value, the same as the getter gives back.
     */
    int uvs_set_audio_property(Pointer pVideo, AudioFormat pFormat, int nAudioEncType);

    /**
     * boolean converts to a four-byte int, 0 or 1, under JNA's default mapping.
     */
    int uvs_set_audio_mute(Pointer pVideo, boolean bMute);

    int uvs_get_audio_volume(Pointer pVideo, IntByReference pVolume);

    int uvs_set_audio_volume(Pointer pVideo, int lVolume);

    int uvs_get_audio_balance(Pointer pVideo, IntByReference pBal);

    int uvs_set_audio_balance(Pointer pVideo, int lBal);

    int uvs_get_video_property(Pointer pVideo, int nPinType, VideoFormat.ByReference pFormat);

    int uvs_set_video_property(Pointer pVideo, int nPinType, VideoFormat pFormat);

    /**
     * The getter reports through two four-byte ints while the setter below takes booleans. Test
     * the returned ints for nonzero instead of comparing with 1.
     */
    int uvs_get_video_mirror(Pointer pVideo, IntByReference pMirrorH, IntByReference pMirrorV);

    int uvs_set_video_mirror(Pointer pVideo, boolean bMirrorH, boolean bMirrorV);

    int uvs_get_video_status(Pointer pVideo, IntByReference plMin, IntByReference plMax);

    /**
     * All four outputs are separate IntByReference holders. Each must be a distinct object, or
     * later writes overwrite earlier ones in the same memory.
     */
    int uvs_get_video_effect_range(Pointer pVideo, int nEffect, IntByReference pMin, IntByReference pMax, IntByReference pStep, IntByReference pDefault);

    int uvs_get_video_effect(Pointer pVideo, int nEffect, IntByReference pVal);

    int uvs_set_video_effect(Pointer pVideo, int nEffect, int nVal);

    int uvs_set_video_encode_config(Pointer pVideo, int nEncoder, int nVideoCodec, VideoEncodeConfig pEncodeInfo);

    /**
     * The codec arrives as an int through pnVideoCodec while the settings fill pEncodeInfo, which
     * JNA reads back after the call.
     */
    int uvs_get_video_encode_config(Pointer pVideo, int nEncoder, IntByReference pnVideoCodec, VideoEncodeConfig.ByReference pEncodeInfo);

    int uvs_request_video_key_frame(Pointer pVideo, int nEncoder);

    int uvs_get_video_encode_status(Pointer pVideo, int nEncoder, VideoEncodeStatus.ByReference pStatus);

    int uvs_start_encode(Pointer pVideo, int nEncoder);

    int uvs_stop_encode(Pointer pVideo, int nEncoder);

    int uvs_set_record_metadata(Pointer pVideo, int nRecorder, String pTitle, String pAuthor, String pDesc, String pRating, String pCopyright);

    /**
     * A null String reaches native code as a NULL pointer. bAudio and bVideo travel as four-byte
     * ints.
     */
    int uvs_start_record(Pointer pVideo, int nRecorder, String pFilename, String pCloneFilename, boolean bAudio, boolean bVideo, int nFileSizeKB, int nFileDurationMS);

    /**
     * Same array rule as uvs_enum_device: allocate with new RecFileName().toArray(n) so the
     * elements are contiguous 256-byte blocks.
     */
    int uvs_get_record_filename(Pointer pVideo, int nRecorder, RecFileName[] pFileNames, IntByReference nArrayLen);

    int uvs_pause_record(Pointer pVideo, int nRecorder, boolean bResume, boolean bRequestKeyFrame);

    int uvs_stop_record(Pointer pVideo, int nRecorder);

    int uvs_start_preview(Pointer pVideo, WinDef.HWND hPreview, int nDisplayType);

    int uvs_set_preview_freeze(Pointer pVideo, boolean bFreezed);

    int uvs_get_preview_freeze(Pointer pVideo, IntByReference pbFreezed);

    /**
     * Both RECTs are written out and passed as pointers. nFillColor is a plain int.
     */
    int uvs_set_preview_rect(Pointer pVideo, WinDef.RECT pWindowRect, WinDef.RECT pCropRect, int nFillColor);

    int uvs_stop_preview(Pointer pVideo);

    int uvs_set_time_osd(Pointer pVideo, int nOSDIndex, int nPosLeft, int nPosTop, String pTimeMode, OSDFontInfo pOSDFontInfo);

    int uvs_set_text_osd(Pointer pVideo, int nOSDIndex, int nPosLeft, int nPosTop, int nWidth, int nHeight, String pString, OSDFontInfo pOSDFontInfo);

    int uvs_set_image_osd(Pointer pVideo, int nOSDIndex, int nPosLeft, int nPosTop, int nWidth, int nHeight, int nOpacity, String pBitmap);

    int uvs_set_rect_osd(Pointer pVideo, int nOSDIndex, int nPosLeft, int nPosTop, int nWidth, int nHeight, OSDStyleInfo pOSDStyleInfo);

    int uvs_set_ellipse_osd(Pointer pVideo, int nOSDIndex, int nPosLeft, int nPosTop, int nWidth, int nHeight, OSDStyleInfo pOSDStyleInfo);

    int uvs_set_line_osd(Pointer pVideo, int nOSDIndex, int nX1, int nY1, int nX2, int nY2, OSDLineInfo pOSDLineInfo);

    /**
     * pSize and pValue each carry an int both ways, so one call can read or write depending on
     * nAction.
     */
    int uvs_osd_control(Pointer pVideo, int nOSDIndex, int nAction, IntByReference pSize, IntByReference pValue);

    /**
     * As with the device callback, keep the FrameCallback referenced while it is registered. JNA
     * attaches a native calling thread to the JVM when the callback fires.
     */
    int uvs_set_video_raw_frame_callback(Pointer pVideo, FrameCallback pFrameCB, Pointer pUserData);

    int uvs_set_video_enc_frame_callback(Pointer pVideo, int nEncoder, FrameCallback pFrameCB, Pointer pUserData);

    /**
     * pSrc is written out before the call and pDest read back after it. pSrc's unions need setType
     * first, as noted on FrameInfo.
     */
    int uvs_convert_video_frame(VideoFrameConvert pConvertInfo, FrameInfo pSrc, FrameInfo.ByReference pDest);

    int uvs_save_video_frame(String pszFileName, VideoFrameConvert pConvertInfo, FrameInfo pFrame, int nQuality);

    int uvs_save_video_snapshot(Pointer pVideo, String pszFileName, VideoFrameConvert pConvertInfo, int nQuality);

    int uvs_lock_video_raw_frame(Pointer pVideo, FrameInfo.ByReference pFrameDest, int nTimeOut);

    int uvs_unlock_video_raw_frame(Pointer pVideo);

    int uvs_copy_video_frame(Pointer pVideo, VideoFrameConvert pConvertInfo, FrameInfo.ByReference pDest, int nTimeOut);

    int uvs_set_audio_raw_frame_callback(Pointer pVideo, FrameCallback pFrameCB, Pointer pUserData);

    int uvs_set_audio_enc_frame_callback(Pointer pVideo, FrameCallback pFrameCB, Pointer pUserData);

    int uvs_lock_audio_raw_frame(Pointer pVideo, FrameInfo.ByReference pFrameDest, int TimeOut);

    int uvs_unlock_audio_raw_frame(Pointer pVideo);

    int uvs_copy_audio_raw_frame(Pointer pVideo, FrameInfo.ByReference pFrameDest, int TimeOut);

    /**
     * WinDef.USHORT holds the port as unsigned 16 bits, so values above 32767 such as 49152 pass
     * through unchanged, which a Java short could not do.
     */
    int uvs_media_server_rtsp_create(WinDef.USHORT usPort, WinDef.USHORT usSSLPort, String pszUser, String pszPass);

    int uvs_media_server_rtsp_destroy(WinDef.USHORT usPort);

    /**
     * UVSRtspMulticast is passed as a pointer to its written memory, including a char pointer JNA
     * allocates for ipAddress.
     */
    int uvs_media_stream_rtsp_start(Pointer pVideo, int nStream, WinDef.USHORT usPort, boolean bAudio, String pszUrlPath, UVSRtspMulticast pConfig);

    int uvs_media_stream_rtsp_stop(Pointer pVideo, int nStream);

    /**
     * After the call JNA reads szURL back. Native.toString(szURL) stops at the first zero byte
     * within its 256.
     */
    int uvs_media_stream_rtsp_get_url(Pointer pVideo, int nStream, UrlInfo.ByReference pRtspUrl);

    int uvs_media_file_rtsp_start(String pszFileName, WinDef.USHORT usPort, boolean bMulticast, String pszUrlPath);

    int uvs_media_file_rtsp_stop(String pszFileName);

    int uvs_media_file_rtsp_get_url(String pszFileName, UrlInfo.ByReference pRtspUrl);

    int uvs_media_stream_rtmp_send(Pointer pVideo, int nStream, String pszRtmpUrl, boolean bAudio);

    int uvs_media_stream_rtmp_stop(Pointer pVideo, int nStream);

    int uvs_media_stream_rtmp_get_send_url(Pointer pVideo, int nStream, UrlInfo.ByReference pRtmpUrl);

    int uvs_media_file_rtmp_send(String pszFileName, String pszRtmpUrl, boolean bSend);

    int uvs_media_file_rtmp_get_progress(String pszRtmpUrl, IntByReference nProgress);

    int uvs_media_file_rtmp_stop(String pszRtmpUrl);

    int uvs_media_file_rtmp_get_send_url(String pszFileName, UrlInfo.ByReference pRtmpUrl);

    /**
     * Binds to the export named dev_media_stream_ndi_create, the one method here without the uvs_
     * prefix. Renaming it would change the symbol JNA looks up.
     */
    int dev_media_stream_ndi_create(Pointer pVideo, String pszChannelName, String pszGroups, String pszIps, boolean bClockVideo);

    int uvs_media_stream_ndi_config(Pointer pVideo, VideoFrameConvert pConvertInfo, int nSkipFrameRate);

    int uvs_media_stream_ndi_start(Pointer pVideo, boolean bAudio);

    int uvs_media_stream_ndi_stop(Pointer pVideo);

    int uvs_media_stream_ndi_destroy(Pointer pVideo);

    //////////////////////////////////////////////////////////////////////////

    class VideoFrameConvert extends Structure {
        /**
         * createFieldsOrder returns the names as an unmodifiable list, built once and shared by
         * every instance. JNA lays fields out in exactly this order, and each public field must be
         * named, or JNA throws when first sizing the structure.
         */
        public static final List<String> FIELDS = createFieldsOrder(
                "nFrameType",
                "bMirror",
                "bFlip",
                "nCropLeft",
                "nCropTop",
                "nCropWidth",
                "nCropHeight",
                "nScaleWidth",
                "nScaleHeight",
                "nScaleUsage",
                "nRotateMode"
        );

        /**
         * Eleven four-byte ints, 44 bytes with no padding. bMirror and bFlip are ints, so they
         * hold 0 or 1 rather than Java booleans.
         */
        public int nFrameType;
        public int bMirror;
        public int bFlip;
        public int nCropLeft;
        public int nCropTop;
        public int nCropWidth;
        public int nCropHeight;
        public int nScaleWidth;
        public int nScaleHeight;
        public int nScaleUsage;
        public int nRotateMode;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    /**
     * With default alignment on a 64-bit platform the layout is nFrameType 0-3, Info0 4-5, Info1
     * 6-7, Info2 8-11, nFrameDataLen 12-15, nTimeStamp 16-23 and pFrameDataBuf 24-31, 32 bytes in
     * all.
     */
    class FrameInfo extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "nFrameType",
                "Info0",
                "Info1",
                "Info2",
                "nFrameDataLen",
                "nTimeStamp",
                "pFrameDataBuf"
        );

        /**
         * A Union overlays its members on the same bytes. JNA reads every primitive member back
         * from them but writes only the member chosen with setType, so a FrameInfo built in Java
         * needs setType on each union before it is passed.
         */
        public static class Info0 extends Union {

            public static class ByReference extends Info0 implements Structure.ByReference {
            }

            public short nVideoWidth;
            public short nAudioChannels;
        }

        public static class Info1 extends Union {

            public static class ByReference extends Info1 implements Structure.ByReference {
            }

            public short nVideoHeight;
            public short nAudioBitsPerSample;
        }

        public static class Info2 extends Union {

            public static class ByReference extends Info2 implements Structure.ByReference {
            }

            /**
             * The two-short array and the int are each four bytes, so Info2 is four bytes and
             * four-byte aligned.
             */
            public short[] nVideoDataStride = new short[2];
            public int nAudioSamplesPerSec;
        }

        public static class ByValue extends FrameInfo implements Structure.ByValue {
        }

        public static class ByReference extends FrameInfo implements Structure.ByReference {
        }

        public int nFrameType;
        /**
         * The union fields are plain Union types, not ByReference, so JNA embeds them inline and
         * allocates them itself when the structure is first sized.
         */
        public FrameInfo.Info0 Info0;
        public FrameInfo.Info1 Info1;
        public FrameInfo.Info2 Info2;
        public int nFrameDataLen;
        /**
         * LONGLONG is eight bytes and needs eight-byte alignment, which is why it starts at offset
         * 16 right after nFrameDataLen.
         */
        public WinDef.LONGLONG nTimeStamp;
        public Pointer pFrameDataBuf;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    /**
     * Four ints, 16 bytes.
     */
    class OSDLineInfo extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "lineSize",
                "dashStyle",
                "lineColor",
                "lineOpacity"
        );

        /**
         * Specify the size of line
         */
        public int lineSize;

        /**
         * uvs_dash_style_...
         */
        public int dashStyle;

        /**
         * ARGB color of the line
         */
        public int lineColor;

        /**
         * Line opacity(0~100)
         */
        public int lineOpacity;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    /**
     * Six ints, 24 bytes, with the edge and fill colour and opacity pairs interleaved in this
     * order.
     */
    class OSDStyleInfo extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "lineSize",
                "dashStyle",
                "edgeColor",
                "fillColor",
                "edgeOpacity",
                "fillOpacity"
        );

        /**
         * Specify the size of line
         */
        public int lineSize;

        /**
         * uvs_dash_style_...
         */
        public int dashStyle;

        /**
         * ARGB color of the specified object border for border
         */
        public int edgeColor;

        /**
         * ARGB color of the specified object border for fill
         */
        public int fillColor;

        /**
         * Object opacity(0~100) for border color
         */
        public int edgeOpacity;

        /**
         * Object opacity(0~100) for fill color
         */
        public int fillOpacity;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class OSDFontInfo extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "szFontName",
                "nFontPointSize",
                "fontStyle",
                "stringFormat",
                "textColor",
                "textBkColor",
                "textOpacity",
                "textBkOpacity"
        );

        /**
         * The font name is stored inline, not as a pointer. Copy its bytes in and leave a zero
         * byte within the 128 so the native side finds the end; the seven ints then bring the
         * structure to 156 bytes.
         */
        public byte[] szFontName = new byte[UVS_NAME_LEN];
        public int nFontPointSize;
        public int fontStyle;
        public int stringFormat;
        public int textColor;
        public int textBkColor;
        public int textOpacity;
        public int textBkOpacity;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class UrlInfo extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "szURL"
        );

        public static class ByReference extends UrlInfo implements Structure.ByReference {
        }

        public static class ByValue extends UrlInfo implements Structure.ByValue {
        }

        /**
         * Inline 256 bytes, so a URL is cut to whatever fits before its terminating zero.
         */
        public byte[] szURL = new byte[DEV_SDK_URL_LEN];

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class UVSRtspMulticast extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "ipAddress",
                "ipPort"
        );

        /**
         * A String field is a char pointer in native memory. JNA allocates that copy when the
         * structure is written and keeps it only while this structure holds the value.
         */
        public String ipAddress;
        /**
         * Two bytes. On a 64-bit platform it follows the eight-byte pointer at offset 8, and
         * padding brings the structure to 16 bytes.
         */
        public WinDef.USHORT ipPort;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class RecFileName extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "szFileName"
        );

        public byte[] szFileName = new byte[UVS_FILENAME_LEN];

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class VideoEncodeStatus extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "nInputFrames",
                "nEncodeFrames",
                "fInputFrameRate",
                "fEncodeFrameRate"
        );

        public static class ByReference extends VideoEncodeStatus implements Structure.ByReference {
        }

        public static class ByValue extends VideoEncodeStatus implements Structure.ByValue {
        }

        /**
         * Two ints then two floats, 16 bytes. The rates are four-byte floats, not doubles.
         */
        public int nInputFrames;
        public int nEncodeFrames;
        public float fInputFrameRate;
        public float fEncodeFrameRate;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class VideoEncodeConfig extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "nTargetUsage",
                "nCodecProfile",
                "entropyCoding",
                "nScaleUsage",
                "nDstWidth",
                "nDstHeight",
                "nCropX",
                "nCropY",
                "nCropW",
                "nCropH",
                "fFrameRate",
                "nRcmode",
                "nBitRate",
                "nMaxBitRate",
                "nQuality",
                "nGOPLength"
        );

        public static class ByReference extends VideoEncodeConfig implements Structure.ByReference {
        }

        public static class ByValue extends VideoEncodeConfig implements Structure.ByValue {
        }

        /**
         * Sixteen four-byte fields, 64 bytes. Member names echo the constant groups
         * uvs_target_usage_, uvs_codec_profile_, uvs_avc_entropy_, uvs_scale_usage_ and
         * uvs_video_rcmode_.
         */
        public int nTargetUsage;
        public int nCodecProfile;
        public int entropyCoding;
        public int nScaleUsage;
        public int nDstWidth;
        public int nDstHeight;
        public int nCropX;
        public int nCropY;
        public int nCropW;
        public int nCropH;
        /**
         * The only float, at offset 40 after ten ints. Moving it or changing its type shifts every
         * later offset.
         */
        public float fFrameRate;
        public int nRcmode;
        public int nBitRate;
        public int nMaxBitRate;
        public int nQuality;
        public int nGOPLength;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class VideoFormat extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "frameType",
                "videoWidth",
                "videoHeight",
                "frameRate"
        );

        public static class ByReference extends VideoFormat implements Structure.ByReference {
        }

        public static class ByValue extends VideoFormat implements Structure.ByValue {
        }

        /**
         * Three ints and a float, 16 bytes.
         */
        public int frameType;
        public int videoWidth;
        public int videoHeight;
        public float frameRate;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class AudioFormat extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "frameType",
                "audioChannels",
                "samplesPerSec",
                "bitsPerSample"
        );

        public static class ByReference extends AudioFormat implements Structure.ByReference {
        }

        public static class ByValue extends AudioFormat implements Structure.ByValue {
        }

        /**
         * Four ints, 16 bytes.
         */
        public int frameType;
        public int audioChannels;
        public int samplesPerSec;
        public int bitsPerSample;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    class DevInfo extends Structure {
        public static final List<String> FIELDS = createFieldsOrder(
                "szFriendlyDevName"
        );

        /**
         * The whole structure is this 128-byte array. A DevInfo filled by uvs_enum_device can be
         * passed straight to uvs_dev_open, and Native.toString(szFriendlyDevName) gives the text
         * up to its first zero byte.
         */
        public byte[] szFriendlyDevName = new byte[UVS_NAME_LEN];

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }
}
