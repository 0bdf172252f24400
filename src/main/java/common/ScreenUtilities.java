package common;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

/**
 * Screen helpers for placing windows.
 */
public final class ScreenUtilities {

	private ScreenUtilities() {
	}

	/** @return the screen whose bounds hold the window's top-left corner, or null */
	public static GraphicsDevice getScreen(Window window) {
		for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			if (device.getDefaultConfiguration().getBounds().contains(window.getLocation())) {
				return device;
			}
		}
		return null;
	}
}
