package org.drarivan.app.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import lib.drarivan.datastructure.datasource.resource.Watchlist.WatchlistEntry;
import lib.drarivan.datastructure.datasource.streaming.LiveDataSource.Quote;
import lib.drarivan.datastructure.datatype.DoubleType;
import org.drarivan.app.AppSettings;
import org.drarivan.app.R;

/**
 * Static helpers that build and append colored, sized spans for quote lines. Color ids are
 * resolved through a Context, and a missing context or view resolves to color 0.
 */
public class QuoteText
{

	public static String formatValue(double value)
	{
		return WatchlistEntry.toPlainString(value);
	}

	
	public static CharSequence buildQuoteText(Context context, Date date, Double value, Double ret, boolean adaptDecimals) {
		
		// Without a date or a finite value nothing is shown, rather than a partial quote.
		if (date==null || DoubleType.isNullOrNonFinite(value)) {
			return plainText(context, "");
		}
		
		return buildDatedText(context, date, value, ret, adaptDecimals);
	}


	public static String formatChange(double value)
	{
		return WatchlistEntry.formatPercent(value);
	}

	public static String formatDecimal(double value)
	{
		return DoubleType.adaptiveFormat.format(value);
	}

	public static void bindQuote(TextView textView, final WatchlistEntry entry)
	{
		try
		{
			// setText replaces earlier content, and the header and change are then appended to it,
			// so this call must come first.
			textView.setText(entry.getFormattedDate());
			bindHeader(textView, entry, "  |  ");
			bindChange(textView, entry, "  |  ", true);
		}
		catch (Exception ex)
		{
			// Any failure is only logged, so the view may keep a partly built line.
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a span in the primary text color; a null text yields an empty span.
	 */
	public static Spannable plainText(Context context, String text) {

		if (text == null) {
			return new SpannableString("");
		}

		return plainSpan(context, text, R.attr.colorTextPrimary);
	}

	private static CharSequence buildDatedText(Context context, Date date, double value, Double ret,
			boolean adaptDecimals) {
		
		// A null ret drops both the trailing separator and the change segment, so the text ends
		// with the value. adaptDecimals selects the watchlist price format over the plain string.
		return TextUtils.concat(plainText(context, formatDate(date)), separator(context),
				secondaryText(context, adaptDecimals ? formatLargeValue(value) : formatValue(value)),
				ret==null?"":separator(context),
				ret!=null?signedText(context, formatChange(ret), ret < 0):"");
	}
	
	
	/**
	 * Flashes the background of a view with the given color.
	 */
	public static void flashBackground(View view, int highlightColor)
	{
		// Fades from the highlight color to transparent over 1.5 seconds.
		Drawable from = new ColorDrawable(highlightColor);
		Drawable to = new ColorDrawable(Color.TRANSPARENT);
		TransitionDrawable transition = new TransitionDrawable(new Drawable[] { from, to });
		// Cross-fading also fades the highlight layer out. Without it the first layer stays fully
		// drawn under the transparent one and the highlight never clears.
		transition.setCrossFadeEnabled(true);
		view.setBackground(transition);
		transition.reverseTransition(1500);
	}

	/**
	 * Appends plain colored text to an existing view.
	 */
	public static void appendText(TextView textView, String text, int color, float scaling)
	{
		appendStyledText(textView, text, color, scaling, null);
	}

	/**
	 * Appends colored text to an existing view with an optional text style.
	 */
	public static void appendStyledText(TextView textView, String text, int color, float scaling, Integer textStyle)
	{
		if (textView.getText() == null)
		{
			textView.setText("");
		}

		// Start and end are measured around the append, so the spans cover only the newly added
		// text and earlier segments keep their own color and size.
		int start = textView.getText().length();
		textView.append(text);
		int end = textView.getText().length();
		textView.setAllCaps(false);

		// TextView.append switches the buffer to an editable one, so the cast to Spannable holds
		// here.
		Spannable spannable = (Spannable) textView.getText();
		spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new RelativeSizeSpan(scaling), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (textStyle != null)
		{
			spannable.setSpan(new StyleSpan(textStyle), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public static void bindHeader(TextView textView, final WatchlistEntry entry, String separator)
	{
		// The separator is written only together with the price, so an entry without a last price
		// adds nothing.
		if (entry.lastPrice != null)
		{
			setColoredText(textView, separator, R.attr.colorTextPrimary);
			setColoredText(textView, entry.getFormattedLastPrice(), R.attr.colorTextSecondary);
		}
	}

	public static void bindChange(TextView textView, final WatchlistEntry entry, String separator, boolean isPercentChange)
	{
		if (entry.changePercent == null)
		{
			return;
		}

		if (textView == null)
		{
			return;
		}

		// The color follows the sign of the percent change even when the absolute change is shown.
		// A change of zero gets the up color.
		int changeColor = signColor(textView.getContext(), entry.changePercent < 0);
		String text = isPercentChange ? entry.getFormattedChangePercent() : entry.getFormattedChange();
		setColoredText(textView, separator, R.attr.colorTextPrimary);
		appendText(textView, text == null ? "" : text, changeColor, 1f);
	}
	
	
	/**
	 * Appends text to a text field in a resolved color.
	 */
	public static void setColoredText(TextView textView, String text, int fallbackColor) {
		setSizedText(textView, text, fallbackColor, 1f);
	}

	/**
	 * Appends sized text to a text field in a resolved color.
	 */
	public static void setSizedText(TextView textView, String text, int fallbackColor, float scaling) {
		setStyledText(textView, text, fallbackColor, scaling, null);
	}

	/**
	 * Appends styled text to a text field in a resolved color.
	 */
	public static void setStyledText(TextView textView, String text, int fallbackColor, float scaling,
			Integer textStyle) {
		appendStyledText(textView, text, resolveViewColor(textView, fallbackColor), scaling, textStyle);
	}

	/**
	 * Resolves a color id to a color value; 0 without a context.
	 */
	public static int resolveColor(Context context, int colorId) {
		// Without a context the color is 0, which a ForegroundColorSpan draws as fully transparent
		// text.
		return context == null ? 0 : UiHelper.getThemeColor(context, colorId);
	}

	/**
	 * Same rule as resolveColor, keyed on the view: a null view gives 0.
	 */
	public static int resolveViewColor(View view, int colorId) {
		return view == null ? 0 : UiHelper.getThemeColor(view.getContext(), colorId);
	}

	/**
	 * Builds a span in the given color value.
	 */
	public static SpannableString coloredSpan(Context context, String text, int fallbackColor, float scaling) {
		return styledSpan(context, text, fallbackColor, scaling, null);
	}

	/**
	 * Builds a span in the given color value with an optional text style.
	 */
	public static SpannableString styledSpan(Context context, String text, int fallbackColor, float scaling,
			Integer textStyle) {
		// The text must not be null, since its length bounds every span. plainText and
		// secondaryText map null to an empty span before reaching here.
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(fallbackColor), 0, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new RelativeSizeSpan(scaling), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (textStyle != null) {
			span.setSpan(new StyleSpan(textStyle), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/**
	 * Builds a span in a resolved color.
	 */
	public static SpannableString plainSpan(Context context, String text, int fallbackColor) {
		return sizedSpan(context, text, fallbackColor, 1f);
	}

	/**
	 * Builds a sized span in a resolved color.
	 */
	public static SpannableString sizedSpan(Context context, String text, int fallbackColor, float scaling) {
		return styledSpan(context, text, resolveColor(context, fallbackColor), scaling, null);
	}

	/**
	 * Builds a styled span in a resolved color.
	 */
	public static SpannableString resourceStyledSpan(Context context, String text, int colorId, float scaling,
			Integer textStyle) {
		return styledSpan(context, text, resolveColor(context, colorId), scaling, textStyle);
	}

	/**
	 * Formats a quote date.
	 */
	public static String formatDate(Date date)
	{
		return WatchlistEntry.formatDate(date);
	}

	/**
	 * Builds the "  |  " divider in the primary text color.
	 */
	public static Spannable separator(Context context)
	{
		return plainSpan(context, "  |  ", R.attr.colorTextPrimary);
	}

	/**
	 * Formats the percentage change of a value relative to a reference value.
	 */
	public static CharSequence buildChangeText(Context context, Date date, Double reference, Double value,
			boolean isPercentChange) {

		if (date==null || DoubleType.isNullOrNonFinite(reference) || DoubleType.isNullOrNonFinite(value)) {
			return plainText(context, "");
		}

		// The change is a fraction of the reference. A reference of 200 and a value of 210 give
		// 0.05, which is passed on as 5.0 after the multiplication below.
		double change = value / reference - 1;

		if (isPercentChange) {
			return signedText(context, formatChange(change * 100d), change < 0);
		}

		// In this mode the value is shown with its date, and the change goes in as a percentage
		// number, e.g. 5.0 rather than 0.05.
		return buildDatedText(context, date, value, change * 100d, false);
	}

	/**
	 * Formats the pre-market, after-hours or extended-hours quote segment if it is newer
	 * than the last price.
	 */
	public static CharSequence buildExtendedHoursText(Context context, Quote quote, String separator,
			boolean isPercentChange) {

		if (quote == null) {
			return plainText(context, "");
		}

		Date lastDate = quote.getDateValue(Quote.timestamp);
		Date extendedDate = quote.getDateValue(Quote.extendedHoursTimestamp);
		Date preMarketDate = quote.getDateValue(Quote.preMarketTimestamp);
		Date postMarketDate = quote.getDateValue(Quote.postMarketTimestamp);
		Double extendedValue = quote.getDoubleValue(Quote.extendedHoursLastPrice);
		Double preMarketValue = quote.getDoubleValue(Quote.preMarketLastPrice);
		Double postMarketValue = quote.getDoubleValue(Quote.postMarketLastPrice);
		Double lastValue = quote.getDoubleValue(Quote.lastPrice);

		// Pre-market wins over after-hours, which wins over extended hours. A segment counts only
		// when its timestamp is strictly later than the last price timestamp and both prices are
		// present.
		if (preMarketDate != null && lastDate != null && preMarketDate.after(lastDate) && preMarketValue != null
				&& lastValue != null) {
			// Percent mode uses the short labels so the segment stays compact.
			return TextUtils.concat(plainText(context, separator + (isPercentChange ? "Pre: " : "Pre-Market: ")),
					buildChangeText(context, preMarketDate, lastValue, preMarketValue, isPercentChange));
		}

		if (postMarketDate != null && lastDate != null && postMarketDate.after(lastDate) && postMarketValue != null
				&& lastValue != null) {
			return TextUtils.concat(plainText(context, separator + (isPercentChange ? "After: " : "After-Hours: ")),
					buildChangeText(context, postMarketDate, lastValue, postMarketValue, isPercentChange));
		}

		if (extendedDate != null && lastDate != null && extendedDate.after(lastDate) && extendedValue != null
				&& lastValue != null) {
			return TextUtils.concat(plainText(context, separator + "Ext.-Hours: "),
					buildChangeText(context, extendedDate, lastValue, extendedValue, isPercentChange));
		}

		return plainText(context, "");
	}

	/**
	 * Formats a value with the watchlist price format.
	 */
	public static String formatLargeValue(double value)
	{
		return WatchlistEntry.formatPrice(value);
	}

	/**
	 * Builds a span in the secondary text color; a null text yields an empty span.
	 */
	public static Spannable secondaryText(Context context, String text)
	{
		if (text == null)
		{
			return new SpannableString("");
		}

		return plainSpan(context, text, R.attr.colorTextSecondary);
	}

	/**
	 * Colors a positive or negative quote segment using the up or down color.
	 */
	public static CharSequence signedText(Context context, String text, boolean isNegative)
	{
		return signedSizedText(context, text, isNegative, 1f);
	}

	/**
	 * Colors a positive or negative quote segment using the up or down color and size.
	 */
	public static CharSequence signedSizedText(Context context, String text, boolean isNegative, float scaling)
	{
		return buildSignedText(context, text, isNegative, false, scaling);
	}

	/**
	 * Colors a positive or negative quote segment using the up or down color and size,
	 * optionally followed by " p.a.".
	 */
	public static CharSequence buildSignedText(Context context, String text, boolean isNegative,
			boolean appendPerAnnum, float scaling)
	{
		if (text == null)
		{
			return new SpannableString("");
		}

		int color = signColor(context, isNegative);
		// The suffix uses the same scaling as the value. When it is not requested, an empty span
		// keeps the concatenation unchanged.
		return TextUtils.concat(coloredSpan(context, text, color, scaling),
				sizedSpan(context, appendPerAnnum ? " p.a." : "", R.attr.colorTextPrimary, scaling));
	}

	/**
	 * Returns the configured up or down color for the provided sign.
	 */
	public static int signColor(Context context, boolean isNegative)
	{
		// Only a true flag picks the down color. Callers pass value < 0, so zero is shown in the
		// up color.
		return isNegative ? AppSettings.getDownColor(context) : AppSettings.getUpColor(context);
	}

	/**
	 * Formats a value with the watchlist signed change format.
	 */
	public static String formatVolume(double value)
	{
		return WatchlistEntry.formatSignedChange(value);
	}
}
