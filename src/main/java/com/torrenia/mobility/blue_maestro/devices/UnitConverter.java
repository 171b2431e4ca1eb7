package com.torrenia.mobility.blue_maestro.devices;

/**
 * Temperature unit conversion for the device views, which hold readings in Celsius.
 */
public final class UnitConverter {

    private UnitConverter() {
    }

    /**
     * Celsius to Fahrenheit: 20.0 becomes 68.0, -40.0 stays -40.0.
     */
    public static double toFahrenheit(double celsius) {
        return (celsius * 1.8) + 32.0;
    }
}
