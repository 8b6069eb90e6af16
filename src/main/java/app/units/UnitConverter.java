/*
 * Stateless static conversions used to bring forecast values into the stored Celsius and km/h
 * units.
 */
package app.units;

/**
 * Unit conversions of the forecast data. Forecast points keep temperatures in Celsius and wind
 * speeds in km/h.
 */
public class UnitConverter {

    /**
     * Example: 10 m/s gives 36 km/h.
     */
    public static double msToKmh(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    /**
     * Example: 10 C gives 50 F.
     */
    public static double celsiusToFahrenheit(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }

    /**
     * Example: 50 F gives 10 C.
     */
    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }
}
