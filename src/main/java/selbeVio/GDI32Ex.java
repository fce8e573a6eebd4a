package selbeVio;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.HashMap;

/**
 * Binds gdi32 through JNA with stdcall linkage on 32-bit Windows and the default Win32 options,
 * so one shared instance serves every caller.
 */
public interface GDI32Ex extends StdCallLibrary {
	//JNA加载gdi32库
	GDI32Ex INSTANCE = Native.load("gdi32", GDI32Ex.class,
            new HashMap<String, Object>(W32APIOptions.DEFAULT_OPTIONS) {{
                put(OPTION_CALLING_CONVENTION, Platform.isWindows() && !Platform.is64Bit() ? STDCALL_CONVENTION : Function.C_CONVENTION);
            }});

	/**
	 * Mode values for SetBkMode: TRANSPARENT leaves the background under the text untouched,
	 * OPAQUE fills it with the current background color.
	 */
	public static final int TRANSPARENT = 1, OPAQUE = 2;

    int SetBkMode(WinDef.HDC hdc, int mode);
    //Sets the text color for the specified device context to the specified color
    int SetTextColor(WinDef.HDC hdc, int color);
    //Sets the current background color of the DC to the specified color. Drawing functions use this color when converting colored bitmaps to monochrome and when creating hatched brushes, pens, and text.
    int SetBkColor(WinDef.HDC hdc, int color);
    //Writes a character string, given as ANSI bytes, at the specified location, using the currently selected font.
    boolean TextOutA(WinDef.HDC hdc, int nXStartPos, int nYStartPos, byte[] lpString, int cbString);
    //Writes a character string at the specified location, using the currently selected font.
    boolean TextOutW(WinDef.HDC hdc, int nXStartPos, int nYStartPos, String lpString, int cbString);
}
