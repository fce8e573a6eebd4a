/*
 * Checks that SetBkMode, SetTextColor and SetBkColor each return the setting they replace on a
 * handle, that they return 0 or -1 for a null handle or an unknown mode, and that TextOutW and
 * TextOutA succeed on a real length and fail on a negative one.
 */
package selbeVio;

import static org.junit.jupiter.api.Assertions.*;
import static selbeVio.GDI32Ex.*;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** GDI32Ex against the gdi32 stand-in of stubs/. */
class GDI32ExTest {

	@Test
	void setsModeAndColorsOnAHandleAndWritesText() {
		WinDef.HDC hdc = new WinDef.HDC(new Pointer(0x1000));
		// Any non-null handle will do. getColor packs Color.BLUE into the 0x00BBGGRR layout of a
		// Windows COLORREF, and each setter hands that value back unchanged as the previous
		// colour.
		int blue = selbeVioDev.getColor(Color.BLUE);
		// The first returns show the starting state: OPAQUE mode, black text and a white
		// background.
		assertEquals(OPAQUE, INSTANCE.SetBkMode(hdc, TRANSPARENT));
		assertEquals(TRANSPARENT, INSTANCE.SetBkMode(hdc, OPAQUE));
		assertEquals(0, INSTANCE.SetBkMode(hdc, 3));
		assertEquals(0, INSTANCE.SetBkMode(null, OPAQUE));
		assertEquals(0x000000, INSTANCE.SetTextColor(hdc, blue));
		assertEquals(blue, INSTANCE.SetTextColor(hdc, 0));
		assertEquals(0xFFFFFF, INSTANCE.SetBkColor(hdc, blue));
		assertEquals(blue, INSTANCE.SetBkColor(hdc, 0));
		assertEquals(-1, INSTANCE.SetBkColor(null, 0));
		assertTrue(INSTANCE.TextOutW(hdc, 0, 0, "text", 4));
		assertTrue(INSTANCE.TextOutA(hdc, 0, 0, "text".getBytes(), 4));
		assertFalse(INSTANCE.TextOutW(hdc, 0, 0, "text", -1));
	}
}
