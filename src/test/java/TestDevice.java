/*
 * Sets up a MicroEmulator device with no window, once per JVM, so classes built on the emulated
 * Canvas can be created in tests. install() builds an EmulatorContext from J2SE parts and hands
 * it, with a device description, to DeviceFactory; later calls return at once.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test support: installs MicroEmulator's 240x320 "large" device without a window, so a Canvas
 * (Graphics2, GameCanvas) can be constructed in a test. Run tests with java.awt.headless=true.
 */
final class TestDevice {
    /**
     * Guarded by the synchronized install(), so concurrent test classes set the device at most
     * once.
     */
    private static boolean installed;

    static synchronized void install() throws Exception {
        // A device already set (for example by org.microemu.app.Headless) is kept.
        if (installed || DeviceFactory.getDevice() != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            // Null, as no window exists to draw into.
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources resolve through TestDevice's class, so they come from the test class
                // path.
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                "org/microemu/device/large/device.xml", J2SEDevice.class));
        // Set only after setDevice returns, so a failed create leaves it false and a later call
        // tries again.
        installed = true;
    }
}
