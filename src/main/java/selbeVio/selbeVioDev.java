/*
 * Wraps one capture device handle from the native selbeVioSDK library in a Java object whose life
 * runs init, open, use, close. Construction initialises the media library. It then either
 * enumerates video capture devices to pick one by index or takes a device description, opens it,
 * and may attach an audio capture device. A failure code from the open is kept in result. Each
 * later wrapper checks the device pointer and either forwards it with the arguments to one native
 * function or returns result without calling native code. Close releases the device and the
 * library once, and the wrappers enforce no other order among calls.
 */
package selbeVio;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

/**
 * Each instance owns its own DevObject and error code, and only the native binding is shared,
 * through a static field.
 */
public class selbeVioDev
{
	//判断API调用结果是否为有效值
	public static boolean isSuccessed(int result){
        // Any value other than UVS_OK, whatever its sign, counts as failure in both this helper
        // and isFailed.
        if(result == selbeVioSDK.UVS_OK)
            return true;
        return false;
    }

	//判断API调用结果是否为无效值
    public static boolean isFailed(int result){
        return !isSuccessed(result);
    }

	//获取一个表示Color的int值
	public static int getColor(java.awt.Color color){
        // Packs the color as 0x00BBGGRR, the Win32 COLORREF layout, and drops alpha. For
        // Color(255, 128, 0), red 255 fills the low byte, green 128 becomes 0x8000 and blue 0 adds
        // nothing, giving 0x0080FF, which is 33023.
        return color.getBlue() << 16 | color.getGreen() << 8 | color.getRed();
    }

	/**
	 * Resolved once when the class loads, so every device object calls into the same native
	 * binding.
	 */
	static selbeVioSDK LibInstance = selbeVioSDK.INSTANCE;

	//媒体设备对象
	public Pointer DevObject;

	//判断媒体设备对象是否有效
    public boolean isValid(){
        // Validity means only that the open returned a non-null pointer and Close has not cleared
        // it, and it says nothing about whether the device is running.
        if(DevObject != null)
            return true;
        return false;
    }

	//return result of Init/Open failure
	public int result = selbeVioSDK.UVS_ERR;

	/**
	 * Starts false and is never reset, and Open is private and reached only from constructors, so
	 * a closed object cannot be reopened.
	 */
	private boolean closed;

	//创建jUVSLibDev对象
	public selbeVioDev() {
		// Every other constructor calls this one first, so each object calls uvs_media_init once.
		// The first Close calls uvs_media_exit to balance it, even when the open failed.
		LibInstance.uvs_media_init(0);
	}

	//创建jUVSLibDev对象
	public selbeVioDev(int idxVideoDevice, int idxAudioDevice, IntByReference outResult) {
		this();//init once

		// The reference starts at 16, the capacity of the array built below, and after the
		// enumeration the code reads it back as the number of entries found.
		IntByReference numDevInfo = new IntByReference(16);
		// JNA's toArray lays out that many DevInfo structures in one contiguous native block, so
		// the array can pass as a C array.
		selbeVioSDK.DevInfo[] devInfo = (selbeVioSDK.DevInfo[]) new selbeVioSDK.DevInfo().toArray(numDevInfo.getValue());
		int re = LibInstance.uvs_enum_device(selbeVioSDK.uvs_dev_video_capture, devInfo, numDevInfo);
		// On failure outResult gets UVS_ERR_INVALIDARG, while result keeps its initial UVS_ERR and
		// DevObject stays null, so every wrapper on this object returns UVS_ERR. For example, with
		// two devices found, index 2 fails this check.
		if(!isSuccessed(re) || idxVideoDevice >= numDevInfo.getValue()){
			outResult.setValue(selbeVioSDK.UVS_ERR_INVALIDARG);
			return;
		}

		// Reuses the enumerated entry, so opening by index and opening by DevInfo take the same
		// path.
		Open(devInfo[idxVideoDevice], idxAudioDevice, outResult);
	}

	//创建jUVSLibDev对象
	public selbeVioDev(selbeVioSDK.DevInfo videoDevInfo, int idxAudioDevice, IntByReference outResult) {
		this();//init once

		Open(videoDevInfo, idxAudioDevice, outResult);
	}

	//创建jUVSLibDev对象
	public selbeVioDev(selbeVioSDK.DevInfo videoDevInfo, selbeVioSDK.DevInfo audioDevInfo, IntByReference outResult) {
		this();//init once

		Open(videoDevInfo, audioDevInfo, outResult);
	}

	private void Open(selbeVioSDK.DevInfo videoDevInfo, int idxAudioDevice, IntByReference outResult) {
		// outResult is passed through to the native open, so the caller sees its status whether or
		// not the open succeeds.
		DevObject = LibInstance.uvs_dev_open(videoDevInfo, outResult);
		if(isValid()){
			// A negative audio index means no audio device is attached. The status of
			// SetAudioDevice is ignored, so a bad audio index still leaves the video device open
			// and valid.
			if(idxAudioDevice >= 0)
				SetAudioDevice(selbeVioSDK.uvs_dev_audio_capture, idxAudioDevice);
		}else{
			// Copying the failure code here lets the wrappers report why the open failed instead
			// of the default UVS_ERR.
			result = outResult.getValue();
		}
	}

	private void Open(selbeVioSDK.DevInfo videoDevInfo, selbeVioSDK.DevInfo audioDevInfo, IntByReference outResult) {
		DevObject = LibInstance.uvs_dev_open(videoDevInfo, outResult);
		if(isValid()){
			// A null audio DevInfo plays the same role as a negative index in the other Open.
			if(audioDevInfo != null)
				SetAudioDevice(selbeVioSDK.uvs_dev_audio_capture, audioDevInfo);
		}else{
			result = outResult.getValue();
		}
	}

	public void Close() {
		// The device is closed only if it was opened, but the media library is shut down either
		// way. Later calls do nothing, and the wrapper methods then return result.
		if(closed)	return;
		closed = true;
		if(isValid())
			LibInstance.uvs_dev_close(DevObject);
		// The pointer is cleared after uvs_dev_close and before uvs_media_exit, so no handle is
		// left on the object once the library has shut down.
		DevObject = null;
		LibInstance.uvs_media_exit();
	}

	//创建内置属性页界面
	public int CreatePropertyPage(int nPageType, java.awt.Component window,
			int a_iLeft, int a_iTop, String a_lpPageName)
	{
		// A null window passes a null HWND, and otherwise JNA resolves the component's native
		// window handle, which is computed even when the device is invalid and then goes unused.
		WinDef.HWND hwnd = (window != null) ? new WinDef.HWND( Native.getComponentPointer(window) ) : null;
		return isValid() ? LibInstance.uvs_create_property_page(DevObject, nPageType, hwnd, a_iLeft, a_iTop, a_lpPageName) : result;
	}

	public int SetAudioDevice(int devType, int devIndex){
		// Same 16-slot enumeration as the index constructor, but for the given device type instead
		// of video capture.
		IntByReference numDevInfo = new IntByReference(16);
		selbeVioSDK.DevInfo[] devInfo = (selbeVioSDK.DevInfo[]) new selbeVioSDK.DevInfo().toArray(numDevInfo.getValue());
		int re = LibInstance.uvs_enum_device(devType, devInfo, numDevInfo);
		// A bad index or a failed enumeration returns result, which for an opened device is still
		// the initial UVS_ERR. For example, devIndex 5 with three devices found returns UVS_ERR
		// without any native set call.
		if(isSuccessed(re) && devIndex >= 0 && devIndex < numDevInfo.getValue())
			return SetAudioDevice(devType, devInfo[devIndex]);
		return result;
	}

	public int SetAudioDevice(int devType, selbeVioSDK.DevInfo devInfo){
		// Takes the DevInfo directly, so callers that already enumerated skip a second
		// enumeration.
		return isValid() ? LibInstance.uvs_set_audio_device(DevObject, devType, devInfo) : result;
	}

	public int Run(){
		// Run, Pause and Stop share one native control call and differ only in the command
		// constant.
		return isValid() ? LibInstance.uvs_dev_control(DevObject, selbeVioSDK.uvs_dev_run) : result;
	}
	public int Pause(){
		return isValid() ? LibInstance.uvs_dev_control(DevObject, selbeVioSDK.uvs_dev_pause) : result;
	}
	public int Stop(){
		return isValid() ? LibInstance.uvs_dev_control(DevObject, selbeVioSDK.uvs_dev_stop) : result;
	}

	/**
	 * The ByReference arguments are passed as pointers so the native call can write into them, and
	 * the int returned is the call's status.
	 */
	public int GetAudioProperty(selbeVioSDK.AudioFormat.ByReference pAudioFormat, IntByReference pAudioEncType){
		return isValid() ? LibInstance.uvs_get_audio_property(DevObject, pAudioFormat, pAudioEncType) : result;
	}
	public int SetAudioProperty(selbeVioSDK.AudioFormat pAudioFormat, int wAudioEncType){
		return isValid() ? LibInstance.uvs_set_audio_property(DevObject, pAudioFormat, wAudioEncType) : result;
	}
	public int SetAudioMute(boolean mute){
		return isValid() ? LibInstance.uvs_set_audio_mute(DevObject, mute) : result;
	}
	public int GetAudioVolume(IntByReference pVolume){
		return isValid() ? LibInstance.uvs_get_audio_volume(DevObject, pVolume) : result;
	}
	public int SetAudioVolume(int volume){
		return isValid() ? LibInstance.uvs_set_audio_volume(DevObject, volume) : result;
	}
	public int GetAudioBalance(IntByReference pBalance){
		return isValid() ? LibInstance.uvs_get_audio_balance(DevObject, pBalance) : result;
	}
	public int SetAudioBalance(int balance){
		return isValid() ? LibInstance.uvs_set_audio_balance(DevObject, balance) : result;
	}

	/**
	 * The four IntByReference arguments are passed as pointers, so one native call can fill all of
	 * them for the given effect type.
	 */
	public int GetVideoEffectRange(int nEffectType, IntByReference pMinVal, IntByReference pMaxVal, IntByReference pDeltaVal, IntByReference pDefVal){
		return isValid() ? LibInstance.uvs_get_video_effect_range(DevObject, nEffectType, pMinVal, pMaxVal, pDeltaVal, pDefVal) : result;
	}
	public int GetVideoEffect(int nEffectType, IntByReference pnValue){
		return isValid() ? LibInstance.uvs_get_video_effect(DevObject, nEffectType, pnValue) : result;
	}
	public int SetVideoEffect(int nEffectType, int nValue){
		return isValid() ? LibInstance.uvs_set_video_effect(DevObject, nEffectType, nValue) : result;
	}

	public int GetVideoProperty(selbeVioSDK.VideoFormat.ByReference pVideoFormat){
		// Fixed at stream 0, so these two methods reach only that stream, unlike the encode and
		// record wrappers that take a streamIndex.
		int streamIndex = 0;//主码流
		return isValid() ? LibInstance.uvs_get_video_property(DevObject, streamIndex, pVideoFormat) : result;
	}
	public int SetVideoProperty(selbeVioSDK.VideoFormat pVideoFormat){
		int streamIndex = 0;//主码流
		return isValid() ? LibInstance.uvs_set_video_property(DevObject, streamIndex, pVideoFormat) : result;
	}
	//设置视频编码参数
	public int SetVideoEncodeConfig(int streamIndex, int videoEncType, selbeVioSDK.VideoEncodeConfig pVideoEncConfig){
		return isValid() ? LibInstance.uvs_set_video_encode_config(DevObject, streamIndex, videoEncType, pVideoEncConfig) : result;
	}
	public int GetVideoEncodeConfig(int streamIndex, IntByReference pVideoEncType, selbeVioSDK.VideoEncodeConfig.ByReference pVideoEncConfig){
		return isValid() ? LibInstance.uvs_get_video_encode_config(DevObject, streamIndex, pVideoEncType, pVideoEncConfig) : result;
	}
	//请求编码I帧
	public int RequestVideoKeyFrame(int streamIndex){
		return isValid() ? LibInstance.uvs_request_video_key_frame(DevObject, streamIndex) : result;
	}
	//获取视频编码状态
	public int GetVideoEncodeStatus(int streamIndex, selbeVioSDK.VideoEncodeStatus.ByReference pStatusInfo){
		return isValid() ? LibInstance.uvs_get_video_encode_status(DevObject, streamIndex, pStatusInfo) : result;
	}

	//启动编码器
	public int EncodeStart(int streamIndex){
		return isValid() ? LibInstance.uvs_start_encode(DevObject, streamIndex) : result;
	}
	//关闭编码器
	public int EncodeStop(int streamIndex){
		return isValid() ? LibInstance.uvs_stop_encode(DevObject, streamIndex) : result;
	}

	//设置录像文件附加信息
	public int SetRecordMetaData(int streamIndex, String szTitle, String szComment, String szArtist, String szGenre, String szComposer){
		return isValid() ? LibInstance.uvs_set_record_metadata(DevObject, streamIndex, szTitle, szComment, szArtist, szGenre, szComposer) : result;
	}
	//开始录像
	public int RecordStart(int streamIndex, String szSaveFile, String szSaveFile2, boolean recAudio, boolean recRepSup, int uKB, int uMilliSec){
		// Both file names, both flags and the two numeric limits pass through unchanged, and the
		// wrapper checks none of them.
		return isValid() ? LibInstance.uvs_start_record(DevObject, streamIndex, szSaveFile, szSaveFile2, recAudio, recRepSup, uKB, uMilliSec) : result;
	}
	//获取录像文件名
	public int GetRecordingFileName(int streamIndex, selbeVioSDK.RecFileName[] pRecFileNames, IntByReference pnFileNameNum){
		// JNA passes a Structure array as one C array, so build pRecFileNames with toArray, as the
		// enumeration code does. The count goes by reference alongside it.
		return isValid() ? LibInstance.uvs_get_record_filename(DevObject, streamIndex, pRecFileNames, pnFileNameNum) : result;
	}
	//暂停或恢复录像
	public int RecordPause(int streamIndex, boolean bResume, boolean bRequestKeyFrame){
		return isValid() ? LibInstance.uvs_pause_record(DevObject, streamIndex, bResume, bRequestKeyFrame) : result;
	}
	//停止录像
	public int RecordStop(int streamIndex){
		return isValid() ? LibInstance.uvs_stop_record(DevObject, streamIndex) : result;
	}

	//开始预览
	public int PreviewStart(java.awt.Component window, int dispType){
		// Same window-to-HWND conversion as CreatePropertyPage, with a null window passing a null
		// handle.
		WinDef.HWND hwnd = (window != null) ? new WinDef.HWND( Native.getComponentPointer(window) ) : null;
		return isValid() ? LibInstance.uvs_start_preview(DevObject, hwnd, dispType) : result;
	}
	//冻结或取消冻结预览
	public int PreviewFreeze(boolean bIsFreeze){
		return isValid() ? LibInstance.uvs_set_preview_freeze(DevObject, bIsFreeze) : result;
	}
	//获取预览的状态：是否为冻结状态
	public int PreviewIsFreeze(IntByReference pbIsFreeze){
		// The freeze state comes back through the int reference, because the return value stays
		// the status code.
		return isValid() ? LibInstance.uvs_get_preview_freeze(DevObject, pbIsFreeze): result;
	}
	//设置预览窗口区域、源视频裁剪区域和背景色
	public int PreviewSetRect(WinDef.RECT ptWindow, WinDef.RECT rtCrop, int uFillColor){
		return isValid() ? LibInstance.uvs_set_preview_rect(DevObject, ptWindow, rtCrop, uFillColor) : result;
	}
	//停止预览
	public int PreviewStop(){
		return isValid() ? LibInstance.uvs_stop_preview(DevObject) : result;
	}

	//时间OSD
	public int SetTimeOSD(boolean bPreviewOnly, int x, int y, String strTimeMode, selbeVioSDK.OSDFontInfo font){
		// The flag picks one of two time-OSD index constants, so callers never pass an OSD index
		// for the time overlay.
		int osdIdx = bPreviewOnly ? selbeVioSDK.uvs_time_osd_index_preview_only : selbeVioSDK.uvs_time_osd_index_preview_enc;
		return isValid() ? LibInstance.uvs_set_time_osd(DevObject, osdIdx, x, y, strTimeMode, font) : result;
	}

	//文本OSD
	public int SetTextOSD(int osdIdx, int x, int y, int uWidth, int uHeight, String strText, selbeVioSDK.OSDFontInfo font){
		// Unlike the time overlay, the text, image and shape overlays take their OSD index from
		// the caller.
		return isValid() ? LibInstance.uvs_set_text_osd(DevObject, osdIdx, x, y, uWidth, uHeight, strText, font) : result;
	}

	//图像OSD
	public int SetImageOSD(int osdIdx, int x, int y, int uWidth, int uHeight, int uAlpha, String strFileName){
		return isValid() ? LibInstance.uvs_set_image_osd(DevObject, osdIdx, x, y, uWidth, uHeight, uAlpha, strFileName) : result;
	}

	//绘制OSD：矩形
	public int SetRectOSD(int osdIdx, int x, int y, int uWidth, int uHeight, selbeVioSDK.OSDStyleInfo style){
		return isValid() ? LibInstance.uvs_set_rect_osd(DevObject, osdIdx, x, y, uWidth, uHeight, style) : result;
	}

	//绘制OSD：椭圆形
	public int SetEllipseOSD(int osdIdx, int x, int y, int uWidth, int uHeight, selbeVioSDK.OSDStyleInfo style){
		return isValid() ? LibInstance.uvs_set_ellipse_osd(DevObject, osdIdx, x, y, uWidth, uHeight, style) : result;
	}

	//绘制OSD：直线
	public int SetLineOSD(int osdIdx, int x0, int y0, int x1, int y1, selbeVioSDK.OSDLineInfo lineOSDInfo){
		return isValid() ? LibInstance.uvs_set_line_osd(DevObject, osdIdx, x0, y0, x1, y1, lineOSDInfo) : result;
	}
	//OSD控制
	public int OSDControl(int osdIdx, int cmd, IntByReference pnVal0, IntByReference pnVal1){
		// The command and both int references go to the native side unchanged, and the wrapper
		// does not interpret cmd.
		return isValid() ? LibInstance.uvs_osd_control(DevObject, osdIdx, cmd, pnVal0, pnVal1) : result;
	}

	//定义视频原始帧回调
	public int SetVideoRawFrameCallback(selbeVioSDK.FrameCallback pCB, Pointer pUserData){
		// JNA frees a native callback once its Java object is garbage collected, and this class
		// keeps no reference to pCB, so the caller must hold it for as long as it is registered.
		// The same holds for every callback setter below.
		return isValid() ? LibInstance.uvs_set_video_raw_frame_callback(DevObject, pCB, pUserData) : result;
	}
	//定义视频编码帧回调
	public int SetVideoEncodeFrameCallback(int streamIndex, selbeVioSDK.FrameCallback pCB, Pointer pUserData){
		return isValid() ? LibInstance.uvs_set_video_enc_frame_callback(DevObject, streamIndex, pCB, pUserData) : result;
	}
	//视频抓图
	public int SaveVideoSnapshot(String szFileName, selbeVioSDK.VideoFrameConvert convertFrame, int jpgQuality){
		return isValid() ? LibInstance.uvs_save_video_snapshot(DevObject, szFileName, convertFrame, jpgQuality) : result;
	}
	//锁定视频原始帧
	public int LockVideoRawFrame(selbeVioSDK.FrameInfo.ByReference pFrameInfo, int nTimeOutMS){
		return isValid() ? LibInstance.uvs_lock_video_raw_frame(DevObject, pFrameInfo, nTimeOutMS) : result;
	}
	//解锁视频原始帧
	public int UnlockVideoRawFrame(){
		// Takes no frame argument and acts on the device object alone, as UnlockAudioRawFrame
		// does.
		return isValid() ? LibInstance.uvs_unlock_video_raw_frame(DevObject) : result;
	}
	//从视频帧拷贝指定格式的视频帧数据
	public int CopyVideoFrame(selbeVioSDK.VideoFrameConvert pVideoFormat, selbeVioSDK.FrameInfo.ByReference pFrameInfo, int nTimeOutMS){
		return isValid() ? LibInstance.uvs_copy_video_frame(DevObject, pVideoFormat, pFrameInfo, nTimeOutMS) : result;
	}

	//定义音频原始帧回调
	public int SetAudioRawFrameCallback(selbeVioSDK.FrameCallback pCB, Pointer pUserData){
		return isValid() ? LibInstance.uvs_set_audio_raw_frame_callback(DevObject, pCB, pUserData) : result;
	}
	//定义音频编码帧回调
	public int SetAudioEncodeFrameCallback(selbeVioSDK.FrameCallback pCB, Pointer pUserData){
		return isValid() ? LibInstance.uvs_set_audio_enc_frame_callback(DevObject, pCB, pUserData) : result;
	}
	//锁定音频原始帧
	public int LockAudioRawFrame(selbeVioSDK.FrameInfo.ByReference pFrameInfo, int nTimeOutMS){
		return isValid() ? LibInstance.uvs_lock_audio_raw_frame(DevObject, pFrameInfo, nTimeOutMS) : result;
	}
	//解锁音频原始帧
	public int UnlockAudioRawFrame(){
		return isValid() ? LibInstance.uvs_unlock_audio_raw_frame(DevObject) : result;
	}
	//从音频帧拷贝音频帧数据
	public int CopyAudioRawFrame(selbeVioSDK.FrameInfo.ByReference pFrameInfo, int nTimeOutMS){
		return isValid() ? LibInstance.uvs_copy_audio_raw_frame(DevObject, pFrameInfo, nTimeOutMS) : result;
	}

	//开启RTSP服务
	public int RTSPStart(int streamIndex, WinDef.USHORT nRtspPort, boolean bIsAddAudio, String strSessionName, selbeVioSDK.UVSRtspMulticast pMulticast){
		// The port goes as WinDef.USHORT, JNA's unsigned 16-bit type, so it maps to a native
		// unsigned short.
		return isValid() ? LibInstance.uvs_media_stream_rtsp_start(DevObject, streamIndex, nRtspPort, bIsAddAudio, strSessionName, pMulticast) : result;
	}
	//停止RTSP服务
	public int RTSPStop(int streamIndex){
		return isValid() ? LibInstance.uvs_media_stream_rtsp_stop(DevObject, streamIndex) : result;
	}
	//获取RTSP服务的URL
	public int RTSPGetURL(int streamIndex, selbeVioSDK.UrlInfo.ByReference pUrlInfo){
		return isValid() ? LibInstance.uvs_media_stream_rtsp_get_url(DevObject, streamIndex, pUrlInfo) : result;
	}

	//开启RTMP发送服务
	public int RTMPSend(int streamIndex, String szRtmpSendUrl, boolean bIsAddAudio){
		// The URL string goes through unchecked, and the stream is selected by streamIndex as for
		// RTSP.
		return isValid() ? LibInstance.uvs_media_stream_rtmp_send(DevObject, streamIndex, szRtmpSendUrl, bIsAddAudio) : result;
	}
	//停止RTMP发送服务
	public int RTMPStop(int streamIndex){
		return isValid() ? LibInstance.uvs_media_stream_rtmp_stop(DevObject, streamIndex) : result;
	}
	//获取RTMP发送服务的URL
	public int RTMPGetSendURL(int streamIndex, selbeVioSDK.UrlInfo.ByReference pUrlInfo){
		return isValid() ? LibInstance.uvs_media_stream_rtmp_get_send_url(DevObject, streamIndex, pUrlInfo) : result;
	}

	//创建NDI服务
	public int NDICreate(String szNDIName, String szNDIGroup, String szNDIMetadata, boolean bAsync){
		// NDI calls act on the whole device with no streamIndex, and this class does not track
		// whether NDICreate ran before NDIConfig, NDIStart, NDIStop or NDIDestory.
		return isValid() ? LibInstance.dev_media_stream_ndi_create(DevObject, szNDIName, szNDIGroup, szNDIMetadata, bAsync) : result;
	}
	//设置NDI服务的图像格式和跳帧
	public int NDIConfig(selbeVioSDK.VideoFrameConvert pConvertFormat, int skipFrameRate){
		return isValid() ? LibInstance.uvs_media_stream_ndi_config(DevObject, pConvertFormat, skipFrameRate) : result;
	}
	//开启NDI服务，可选是否带音频
	public int NDIStart(boolean bIsAddAudio){
		return isValid() ? LibInstance.uvs_media_stream_ndi_start(DevObject, bIsAddAudio) : result;
	}
	//停止NDI服务
	public int NDIStop(){
		return isValid() ? LibInstance.uvs_media_stream_ndi_stop(DevObject) : result;
	}
	//销毁NDI服务
	public int NDIDestory(){
		return isValid() ? LibInstance.uvs_media_stream_ndi_destroy(DevObject) : result;
	}
}
