package lib.drarivan.datastructure.datatype;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Data type representing locales.
 * @see java.util.Locale
 */
public class LocaleType extends DataType implements Serializable {
	
	/**
	 * Returns the two digit country code for the specified country name.
	 * If the country name is unknown, returns <code>null</code>.
	 * </p>The String comparison is case insensitive.
	 * 
	 * @param displayLocale The Locale used to retrieve localized country names.
	 * @param lowerCase If <code>true</code>, the method returns the lower case version of the country
	 * code. Otherwise, the upper case version is returned.
	 * @param name The name of the country.
	 * @return <code>null</code> if no match was found. 
	 */
	public static String toCountryCode(Locale displayLocale, boolean lowerCase, String name) {
		if(name ==null)
			return null;
		// Every installed locale is scanned in order and the first one whose country name, shown
		// in displayLocale, matches is returned. Only the argument is trimmed; the display name is
		// compared as it is.
		Locale[] locales = Locale.getAvailableLocales();
		for(int l =0; l < locales.length; l++){
			if(locales[l].getDisplayCountry(displayLocale).equalsIgnoreCase(name.trim()) ){
				// The returned code is the locale's country code, with its case set by lowerCase.
				return lowerCase ? locales[l].getCountry().toLowerCase() : locales[l].getCountry().toUpperCase();
			}
		}
		return null;
	}
	
	/**
	 * Returns the two digit locale codes for the specified country names.
	 * If a country name is unknown, the corresponding position in the returned
	 * array is <code>null</code>.
	 * </p>The String comparison is case insensitive.
	 * 
	 * @param displayLocale The Locale used to retrieve localized country names.
	 * @param lowerCase If <code>true</code>, the method returns the lower case version of the country
	 * code. Otherwise, the upper case version is returned.
	 * @param names The names of the countries 
	 */
	public static String[] toCountryCodes(Locale displayLocale, boolean lowerCase, String... names) {
		// The result has the same length and order as names, and unknown names leave null at their
		// position.
		int count = names.length;
		String[] codes = new String[count];
		for(int n=0; n<count; n++)
			codes[n] = toCountryCode(displayLocale, lowerCase, names[n]);
		return codes;
	}
	
	/**
	 * Returns the name of the specified country codes for a given locale. If a name cannot be
	 * retrieved, the code itself is returned at the corresponding position in the array.
	 */
	public static String[] toCountryNames(Locale displayLocale, String... codes) {
		String[] names = new String[codes.length];
		for(int c=0; c <codes.length; c++) {
			try{
				// A Locale with an empty language carries only the country, so its display name is
				// the country's name in displayLocale.
				names[c] = new Locale("", codes[c]).getDisplayCountry(displayLocale);			
			}catch(Exception e) {
				e.printStackTrace();
				names[c] = codes[c];
			}
		}
		return names;
	}
	
	/**
	 * Returns a string representation of the given locales that can be displayed to a user.
	 */
	public static String[] getLocaleDisplayNames(Locale... locales){
		String[] result = new String[locales.length];
		for(int l =0; l<result.length; l++)
			result[l] = locales[l].getDisplayLanguage() + "  |  " + locales[l].getDisplayCountry();
		return result;
	}
	
	/**
	 * Sorts the specified locales by their language and country display names.
	 */
	public static void sortLocales(Locale... locales){
		// Sorts the array in place, ignoring case, by the text from getLocaleDisplayNames. The
		// language comes first in that text, so it decides the order before the country does.
		Arrays.sort(locales, new Comparator(){
			@Override
			public int compare(Object o1, Object o2) {
				return compareLocales((Locale)o1, (Locale)o2);
			}
			public int compareLocales(Locale l1, Locale l2){
				// Both display strings are rebuilt on every comparison.
				String[] names = getLocaleDisplayNames(l1, l2);
				return names[0].compareToIgnoreCase(names[1]);
			}
		});
	}
	
	
	@Override
	public Comparator comparator() {
		// This matches isComparable returning false.
		throw new UnsupportedOperationException("Incomparable type: "+this);
	}
	@Override
	public java.lang.Class getJavaClass() {
		return Locale.class;
	}
	@Override
	public String description() {
		return "Locale";
	}
	@Override
	public String typeName() {
		return "LOCALE";
	}
	@Override
	public boolean isComparable() {
		return false;
	}
	@Override
	public Locale parseValue(String valueSerialization) {
		if(valueSerialization == null || valueSerialization.trim().isEmpty())
			return null;
		// Only the form language_country, e.g. "en_US", is accepted. "en" or "en_US_POSIX" yield
		// null rather than an exception.
		String[] parts = valueSerialization.split("_", -1);
		return parts.length!=2? null : new Locale(parts[0], parts[1]);
	}
	@Override
	public String serializeValue(Object value) {
		if(value instanceof Locale){
			Locale l = (Locale) value;
			// Only language and country are written, so the variant is lost on a round trip.
			return l.getLanguage()+"_"+l.getCountry();
		}
		// Non-Locale values, including null, become "", which parseValue reads back as null.
		return "";
	}

}
