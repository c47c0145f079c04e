// Stand-in for the health devices near the phone when the program starts: the plugin's five models
// (the "Viva" body-composition scale on the wellness-link service, and the "M4 Intelli IT",
// "M700 Intelli IT", "NightView" and "Complete" blood pressure monitors), each holding stored
// readings, installed on the Robolectric radio and advertising under its model name.
package standins.health;

import java.util.LinkedHashMap;
import java.util.Map;

import standins.health.BloodPressureMonitorStandIn.Reading;

public final class Devices {
    private Devices() {
    }

    /** Bluetooth addresses of the five models, by local name. */
    public static final String VIVA = "C0:5A:00:00:00:01";
    public static final String M4_INTELLI_IT = "C0:5A:00:00:00:02";
    public static final String M700_INTELLI_IT = "C0:5A:00:00:00:03";
    public static final String NIGHT_VIEW = "C0:5A:00:00:00:04";
    public static final String COMPLETE = "C0:5A:00:00:00:05";

    /**
     * Creates, installs and advertises the five models (call inside Robolectric, with Bluetooth on);
     * returns them by local name.
     */
    public static Map<String, HealthDeviceStandIn> placeFiveModels() {
        BodyCompositionScaleStandIn viva = new BodyCompositionScaleStandIn("Viva", VIVA,
                new byte[]{7, 1, 4, 2, 9, 3, 5, 0x3C, 0x5A, 0x11, 0x27, 8, 6, 2});
        viva.setUser(1, 1725, 1, 1980, 5, 17);
        viva.setUser(2, 1630, 2, 1984, 11, 2);
        viva.addReading(1, 7235, "20240301071500");
        viva.addReading(1, 7190, "20240302071000");
        viva.addReading(2, 6150, "20240302080000");

        Map<String, HealthDeviceStandIn> placed = new LinkedHashMap<>();
        for (HealthDeviceStandIn d : new HealthDeviceStandIn[]{viva,
                new BloodPressureMonitorStandIn("M4 Intelli IT", M4_INTELLI_IT, 0x07,
                        new Reading(1, 128, 82, 97, 66, 0x0000, "20240301073000"),
                        new Reading(2, 141, 90, 107, 72, 0x0004, "20240302081500"),
                        new Reading(1, 119, 77, 91, 61, 0x0000, "20240303210000")),
                new BloodPressureMonitorStandIn("M700 Intelli IT", M700_INTELLI_IT, 0x07,
                        new Reading(1, 132, 85, 100, 70, 0x0000, "20240304072000"),
                        new Reading(2, 118, 76, 90, 64, 0x0002, "20240304074500")),
                new BloodPressureMonitorStandIn("NightView", NIGHT_VIEW, 0x07,
                        new Reading(1, 121, 79, 93, 58, 0x0000, "20240305023000"),
                        new Reading(1, 125, 80, 95, 57, 0x0001, "20240305043000")),
                new BloodPressureMonitorStandIn("Complete", COMPLETE, 0x07,
                        new Reading(1, 137, 88, 104, 74, 0x0000, "20240306080000"))}) {
            d.install();
            d.advertise(-55);
            placed.put(d.getName(), d);
        }
        return placed;
    }
}
