/*
 * Builds the UUID constants that the library uses to look up services, characteristics and
 * descriptors, each from one of two fixed templates with a 16-bit number formatted into it. The
 * constants sit in static nested holder classes and are computed once, when each class is
 * initialised, by sig() or custom().
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ble.constant;

import java.util.Locale;
import java.util.UUID;

/**
 * UUIDs of the services, characteristics and descriptors the library uses. Standard ones are the
 * Bluetooth SIG 16-bit numbers in the Bluetooth base UUID; the IXDADEX_* ones are the library's
 * own 128-bit UUIDs (the wellness-link service also has a 16-bit short form).
 */
public final class BLEUuids {

    /**
     * Private constructors here and in the nested classes keep these constant holders from being
     * instantiated.
     */
    private BLEUuids() {
    }

    /** A 16-bit Bluetooth SIG number in the Bluetooth base UUID. */
    static UUID sig(int number) {
        // %04x gives four lowercase hex digits, zero-padded, in the first group: sig(0x2902)
        // yields 00002902-0000-1000-8000-00805f9b34fb, and Locale.US keeps the digits ASCII
        // whatever the default locale.
        return UUID.fromString(String.format(Locale.US, "0000%04x-0000-1000-8000-00805f9b34fb", number));
    }

    /** One of the library's own 128-bit UUIDs. */
    static UUID custom(int number) {
        // Only the first group varies: custom(0x0203) yields 6b3f0203-2c51-4e8a-b7d2-91c0e4a5f360.
        return UUID.fromString(String.format(Locale.US, "6b3f%04x-2c51-4e8a-b7d2-91c0e4a5f360", number));
    }

    public static final class Service {
        public static final UUID CURRENT_TIME = sig(0x1805);
        public static final UUID GLUCOSE = sig(0x1808);
        public static final UUID HEALTH_THERMOMETER = sig(0x1809);
        public static final UUID BLOOD_PRESSURE = sig(0x1810);
        public static final UUID WEIGHT_SCALE = sig(0x181D);
        public static final UUID PULSE_OXIMETER = sig(0x1822);
        public static final UUID IXDADEX_WELLNESS_LINK = custom(0x0001);
        /**
         * The short form is built by sig(), giving 0000ffe7-0000-1000-8000-00805f9b34fb, a
         * different UUID from IXDADEX_WELLNESS_LINK, so the two constants never compare equal.
         */
        public static final UUID IXDADEX_WELLNESS_LINK_SHORT = sig(0xFFE7);
        public static final UUID IXDADEX_CUSTOM_ALERT_NOTIFICATION = custom(0x0100);
        public static final UUID IXDADEX_CUSTOM_PULSE_OXIMETER = custom(0x0200);

        private Service() {
        }
    }

    public static final class Characteristic {
        public static final UUID GLUCOSE_MEASUREMENT = sig(0x2A18);
        public static final UUID CURRENT_TIME = sig(0x2A2B);
        public static final UUID GLUCOSE_MEASUREMENT_CONTEXT = sig(0x2A34);
        public static final UUID BLOOD_PRESSURE_MEASUREMENT = sig(0x2A35);
        public static final UUID BLOOD_PRESSURE_FEATURE = sig(0x2A49);
        public static final UUID GLUCOSE_FEATURE = sig(0x2A51);
        public static final UUID RECORD_ACCESS_CONTROL_POINT = sig(0x2A52);
        public static final UUID PLX_SPOT_CHECK_MEASUREMENT = sig(0x2A5E);
        public static final UUID PLX_FEATURES = sig(0x2A60);
        public static final UUID IXDADEX_CUSTOM_NEW_ALERT = custom(0x0101);
        public static final UUID IXDADEX_CUSTOM_PLX_SPOT_CHECK_MEASUREMENT = custom(0x0201);
        public static final UUID IXDADEX_CUSTOM_PLX_FEATURES = custom(0x0202);
        public static final UUID IXDADEX_CUSTOM_RECORD_ACCESS_CONTROL_POINT = custom(0x0203);

        private Characteristic() {
        }
    }

    public static final class Descriptor {
        /**
         * The standard Client Characteristic Configuration descriptor, which a client writes to
         * turn a characteristic's notifications or indications on or off.
         */
        public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = sig(0x2902);

        private Descriptor() {
        }
    }
}
