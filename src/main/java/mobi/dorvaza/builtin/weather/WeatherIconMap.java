/*
 * Maps weather codes to arrays of three drawable resource ids, filled once in the constructor so a
 * new instance can be used directly for lookups.
 */
package mobi.dorvaza.builtin.weather;

import java.util.LinkedHashMap;

import mobi.dorvaza.ru.R;

// код погоды -> иконки: обычная, _w и маленькая
final class WeatherIconMap extends LinkedHashMap<Integer,Integer[]> {

    /**
     * LinkedHashMap iterates in insertion order (0, 200, 300, 420, 212, …), not numeric order.
     * get() on a code that is not listed returns null, so callers need their own default.
     */
    WeatherIconMap() {
        put(0, new Integer[] {R.drawable.ic_weather_clear_day, R.drawable.ic_weather_clear_day_w, R.drawable.ic_weather_clear_day_small});
        put(200, new Integer[] {R.drawable.ic_weather_cloudy_day, R.drawable.ic_weather_cloudy_day_w, R.drawable.ic_weather_cloudy_day_small});
        put(300, new Integer[] {R.drawable.ic_weather_very_cloudy, R.drawable.ic_weather_very_cloudy_w, R.drawable.ic_weather_very_cloudy_small});
        put(420, new Integer[] {R.drawable.ic_weather_rain, R.drawable.ic_weather_rain_w, R.drawable.ic_weather_rain_small});
        // The seven codes from here to 432 all point to the same three snow drawables. Each put
        // builds its own array, so changing one entry's array does not affect the others.
        put(212, new Integer[] {R.drawable.ic_weather_snow, R.drawable.ic_weather_snow_w, R.drawable.ic_weather_snow_small});
        put(222, new Integer[] {R.drawable.ic_weather_snow, R.drawable.ic_weather_snow_w, R.drawable.ic_weather_snow_small});
        put(312, new Integer[] {R.drawable.ic_weather_snow, R.drawable.ic_weather_snow_w, R.drawable.ic_weather_snow_small});
        put(322, new Integer[] {R.drawable.ic_weather_snow, R.drawable.ic_weather_snow_w, R.drawable.ic_weather_snow_small});
        put(412, new Integer[] {R.drawable.ic_weather_snow, R.drawable.ic_weather_snow_w, R.drawable.ic_weather_snow_small});
        put(422, new Integer[] {R.drawable.ic_weather_snow, R.drawable.ic_weather_snow_w, R.drawable.ic_weather_snow_small});
        put(432, new Integer[] {R.drawable.ic_weather_snow, R.drawable.ic_weather_snow_w, R.drawable.ic_weather_snow_small});
       }}
