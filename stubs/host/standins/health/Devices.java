// Stand-in for the health devices near the phone when the program starts: the plugin's five models
// (the "Viva" body-composition scale on the wellness-link service, and the "M4 Intelli IT",
// "M700 Intelli IT", "NightView" and "Complete" blood pressure monitors), each holding stored
// readings, installed on the Robolectric radio and advertising under the name its configuration
// entry's identifier starts with.
package standins.health;

import java.util.LinkedHashMap;
import java.util.Map;

import standins.health.BloodPressureMonitorStandIn.Reading;

public final class Devices {
    private Devices() {
    }

    /**
     * Creates, installs and advertises the five models (call inside Robolectric, with Bluetooth on)
     * under the local names their configuration entries' identifiers start with; returns them by
     * model name.
     */
    public static Map<String, HealthDeviceStandIn> placeFiveModels() {
        BodyCompositionScaleStandIn viva = new BodyCompositionScaleStandIn("IXD11_VVA001", "00:11:22:33:44:11",
                new byte[]{3, 1, 4, 1, 5, 9, 2, 0x26, 0x53, 0x58, (byte) 0x97, 9, 3, 2});
        viva.setUser(1, 1725, 1, 1980, 5, 17);
        viva.setUser(2, 1630, 2, 1984, 11, 2);
        viva.addReading(1, 7235, "20250301071500");
        viva.addReading(2, 6150, "20250301080000");
        viva.addReading(4, 8800, "20250302090000");

        Map<String, HealthDeviceStandIn> placed = new LinkedHashMap<>();
        placed.put("Viva", viva);
        placed.put("M4 Intelli IT", new BloodPressureMonitorStandIn("IXD12_M4A001", "00:11:22:33:44:12", 0x07,
                new Reading(1, 128, 84, 99, 70, 0x0000, "20250301080000"),
                new Reading(2, 141, 92, 108, 77, 0x0004, "20250301081500")));
        placed.put("M700 Intelli IT", new BloodPressureMonitorStandIn("IXD15_M7A001", "00:11:22:33:44:15", 0x07,
                new Reading(1, 118, 76, 90, 64, 0x0000, "20250302073000"),
                new Reading(2, 133, 88, 103, 72, 0x0000, "20250302074500")));
        placed.put("NightView", new BloodPressureMonitorStandIn("IXD18_NVA001", "00:11:22:33:44:18", 0x07,
                new Reading(1, 112, 71, 85, 58, 0x0000, "20250303020000"),
                new Reading(1, 109, 70, 83, 56, 0x0000, "20250303040000")));
        placed.put("Complete", new BloodPressureMonitorStandIn("IXD19_CPA001", "00:11:22:33:44:19", 0x07,
                new Reading(1, 125, 80, 95, 66, 0x0000, "20250304090000")));
        for (HealthDeviceStandIn d : placed.values()) {
            d.install();
            // Every model advertises at a fixed -55 dBm, where a real radio reports a signal
            // strength that varies with distance and surroundings.
            d.advertise(-55);
        }
        return placed;
    }
}
