package mobi.dorvaza.builtin.converter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import javax.measure.unit.BaseUnit;
import javax.measure.unit.Unit;

import mobi.dorvaza.ru.R;

/**
 * Utility class to convert between units.
 */
public class UnitConverter {
	
	/**
	 * Maps localized prefix words from string resources to the unit library's symbol prefixes. It
	 * is filled by loadPrefixes.
	 */
	private static final Map<String, String> prefixes = new HashMap<String, String>();
	/**
	 * Package the prefixes were last loaded for.
	 */
	private static String cachedPackageName;
	
	/**
	 * Checks to see if the prefix exists in the unit name.
	 * @return Returns the prefix that is found in the string, otherwise
	 * returns null.
	 */
	public static String findPrefix(Context context, String unit) {
		loadPrefixes(context);
		// HashMap order is unspecified, so when several prefix words match the start of the name,
		// which one wins is not fixed.
		for (String prefix : prefixes.keySet()) {
			if (unit.startsWith(prefix)) {
				return prefixes.get(prefix);
			}
		}
		return null; // didn't find a prefix
	}
	
	public static String prefixUnit(Context context, String unitName, String code) {
		String prefix = findPrefix(context, unitName);
		// For example, prefix "k" with code "m" gives "km". Without a prefix the code is returned
		// unchanged.
		return prefix != null ? (prefix + code) : code;
	}
	
	/**
	 * Both names are parsed as base unit symbols. The count is converted as a double.
	 */
	public static double convert(String from, String to, int count) {
		Unit<?> fromUnit = BaseUnit.valueOf(from);
		Unit<?> toUnit = BaseUnit.valueOf(to);
		javax.measure.converter.UnitConverter converter = fromUnit.getConverterTo(toUnit);
		return converter.convert(count);
	}
	
	private static void loadPrefixes(Context context) {
		String packageName = context.getPackageName();
		// Reloads only on the first call or when the package name differs. Entries are
		// overwritten, never removed.
		if (packageName == null || cachedPackageName == null 
				|| !packageName.equals(cachedPackageName)) {
			cachedPackageName = packageName;
			// The unit library writes micro as "\u00b5" ("\u00b5m"); "micro" is no symbol it knows.
			prefixes.put(context.getString(R.string.unit_prefix_micro), "\u00b5");
			prefixes.put(context.getString(R.string.unit_prefix_milli), "m");
			prefixes.put(context.getString(R.string.unit_prefix_canti), "c");
			prefixes.put(context.getString(R.string.unit_prefix_deci), "d");
			prefixes.put(context.getString(R.string.unit_prefix_nano), "n");
			prefixes.put(context.getString(R.string.unit_prefix_pico), "p");
			prefixes.put(context.getString(R.string.unit_prefix_deca), "da");
			prefixes.put(context.getString(R.string.unit_prefix_hecto), "h");
			prefixes.put(context.getString(R.string.unit_prefix_kilo), "k");
			prefixes.put(context.getString(R.string.unit_prefix_mega), "M");
			prefixes.put(context.getString(R.string.unit_prefix_giga), "G");
			prefixes.put(context.getString(R.string.unit_prefix_tera), "T");
			prefixes.put(context.getString(R.string.unit_prefix_peta), "P");
		}
	}
}
