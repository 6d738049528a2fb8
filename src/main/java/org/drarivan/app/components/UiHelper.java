/*
 * Static helpers that build Android views, dialogs, popup menus and bitmaps, styled through theme
 * attributes, dimension resources and dp conversions, plus the nested TitleBar, ButtonBar,
 * SearchBar and PopupMenuHelper widgets. Most builders create a view, set its padding, text size
 * and colour through setPadding, setTextSizeRes and setTextColorRes (which resolve colours via
 * getThemeColor), and return it for the caller to attach. showAlert, showConfirmDialog,
 * showCustomDialog and showDatePicker show their dialog before returning, and showGridChoiceDialog
 * does too through showCustomDialog; buildChoiceDialog, its wrappers and showTablePicker return
 * the dialog unshown. Shared static state is the class-to-resource-id map, the bitmap cache keyed
 * by name and size, and the RangeSeekBar colours that createRangeSeekRow assigns. Choices come
 * back through SelectionCallback as an Object array, and confirmations through ConfirmCallback as
 * a boolean.
 */
package org.drarivan.app.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.drawings.FibonacciArcDrawing;
import app.drawings.FibonacciFanDrawing;
import app.drawings.FibonacciLevelsDrawing;
import app.drawings.FibonacciRetracementDrawing;
import app.drawings.FibonacciTimeExtensionDrawing;
import app.drawings.FibonacciTimeZonesDrawing;
import app.drawings.FibonacciTrendChannelDrawing;
import app.drawings.FibonacciTrendGrid;
import app.drawings.GannFan;
import app.drawings.Ruler;
import app.drawings.SpeedResistanceFan;
import app.model.Identifier;
import app.params.Parameter;
import app.style.Color2;
import time.DateUtils;
import chart.edit.SeriesAddAction;
import lib.drarivan.chart2d.charting.tools.CursorTool;
import lib.drarivan.chart2d.charting.tools.ZoomTool;
import lib.drarivan.chart2d.drawings.patterns.ArcPattern;
import lib.drarivan.chart2d.drawings.patterns.HLinePattern;
import lib.drarivan.chart2d.drawings.patterns.LinePattern;
import lib.drarivan.chart2d.drawings.patterns.MultiLinePattern;
import lib.drarivan.chart2d.drawings.patterns.RectanglePattern;
import lib.drarivan.chart2d.drawings.patterns.SemiLogLinePattern;
import lib.drarivan.chart2d.drawings.patterns.TextPattern;
import lib.drarivan.chart2d.drawings.patterns.TrianglePattern;
import lib.drarivan.chart2d.drawings.patterns.VLinePattern;
import lib.drarivan.chart2d.drawings.statistic.regression.FunctionRegression;
import lib.drarivan.chart2d.drawings.statistic.regression.KernelRegression;
import lib.drarivan.chart2d.drawings.statistic.regression.PolynomialRegression;
import lib.drarivan.datastructure.dataset.series.DataSeries;
import lib.drarivan.datastructure.dataset.series.functions.SeriesFunction;
import lib.drarivan.datastructure.datatype.DataType;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.platform.statistics.visualization.Plot;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.components.data.tables.SeriesTableAdapter;
import org.drarivan.app.components.data.tables.TableView;
import org.drarivan.app.components.ui.RangeSeekBar;
import org.drarivan.app.components.ui.RangeSeekBar.OnRangeSeekBarChangeListener;
import org.drarivan.app.R;

/**
 * Turns off Android lint's ResourceType check for the whole class, which otherwise inspects the
 * literal integer ids passed to resource-typed parameters throughout.
 */
@SuppressLint("ResourceType")
public class UiHelper {
	
	

	/**
	 * Raw map from a Class object to a boxed Integer resource id. Lookup is by exact class, so a
	 * subclass of a registered type is not found unless it is registered itself.
	 */
	private static HashMap resourceIdByClass;
	static{
		// Filled once when the class is loaded; getResourceIdFor is the only reader and nothing in
		// this class writes to the map afterwards.
		resourceIdByClass = new HashMap();	
		resourceIdByClass.put(LinePattern.class,2131165383);
		resourceIdByClass.put(SemiLogLinePattern.class,2131165395);
		resourceIdByClass.put(HLinePattern.class,2131165379);
		resourceIdByClass.put(VLinePattern.class,2131165403);
		resourceIdByClass.put(MultiLinePattern.class,2131165386);
		resourceIdByClass.put(TextPattern.class,2131165400);
		resourceIdByClass.put(ArcPattern.class,2131165365);
		resourceIdByClass.put(TrianglePattern.class,2131165402);
		resourceIdByClass.put(RectanglePattern.class,2131165392);
		resourceIdByClass.put(Ruler.class,2131165394);
		resourceIdByClass.put(FunctionRegression.LinearRegression.class,2131165384);
		resourceIdByClass.put(FunctionRegression.ExponentialRegression.class,2131165366);
		resourceIdByClass.put(FunctionRegression.PotentialRegression.class,2131165390);
		resourceIdByClass.put(FunctionRegression.LogarithmicRegression.class,2131165385);
		resourceIdByClass.put(FunctionRegression.HyperbolicRegression.class,2131165380);
		resourceIdByClass.put(PolynomialRegression.class,2131165388);
		resourceIdByClass.put(KernelRegression.class,2131165382);
		resourceIdByClass.put(FibonacciRetracementDrawing.class,2131165372);
		resourceIdByClass.put(FibonacciTimeExtensionDrawing.class,2131165373);
		resourceIdByClass.put(FibonacciTimeZonesDrawing.class, 2131165374);
		resourceIdByClass.put(FibonacciLevelsDrawing.class, 2131165371);
		resourceIdByClass.put(FibonacciTrendChannelDrawing.class, 2131165375);
		resourceIdByClass.put(FibonacciTrendGrid.class,2131165376);
		resourceIdByClass.put(FibonacciArcDrawing.class,2131165369);
		resourceIdByClass.put(FibonacciFanDrawing.class,2131165370);
		resourceIdByClass.put(GannFan.class,2131165378);
		resourceIdByClass.put(SpeedResistanceFan.class,2131165396);
		resourceIdByClass.put(CursorTool.class,2131165401);
		resourceIdByClass.put(ZoomTool.class,2131165405);
		resourceIdByClass.put(SeriesAddAction.class,2131165404);
		resourceIdByClass.put(Parameter.class, 2131165482);
		resourceIdByClass.put(Plot.class, 2131165363);
		resourceIdByClass.put(SeriesFunction.class,2131165377);
	}

	/**
	 * Key is the trimmed, lower-cased name plus "_" plus the size, so one source image cached at
	 * two sizes takes two entries. loadBitmap only adds entries and never removes any. Hashtable
	 * methods are synchronized, so concurrent loads do not corrupt the table.
	 */
	public static Hashtable<String, Bitmap> bitmapCache = new Hashtable<String, Bitmap>();
	
	/**
	 * Returns null whenever loadBitmap does. Passing the context's Resources gives the drawable
	 * the display density for its intrinsic size.
	 */
	public static BitmapDrawable loadIconDrawable(Context ctx, String iconName, int sizePx) {
		Bitmap bmp = loadBitmap(ctx, iconName, sizePx);
		return bmp == null ? null : new BitmapDrawable(ctx.getResources(), bmp);
	}

	/**
	 * On a cache miss it loads the image through ContentEnvironment, scales it, and caches the
	 * scaled copy. sizePx is passed to scaleBitmap as a width in dp, so the cached bitmap is
	 * dpToPx(sizePx) pixels wide with its aspect ratio kept.
	 */
	public static Bitmap loadBitmap(Context ctx, String name, int sizePx) {
		try {
			// A null or blank name returns null before the cache is consulted, so no key is built
			// for it.
			if (name == null || name.trim().isEmpty()) return null;

			// Normalising here makes " Foo " and "foo" share one cache entry and one load.
			name = name.trim().toLowerCase();

			// For example, name " US " with size 24 gives the key "us_24".
			Bitmap bmp = bitmapCache.get(name + "_" + sizePx);
			if (bmp == null) {
				// Only the scaled result is cached. A request for the same name at another size
				// loads the source again.
				bmp = ContentEnvironment.loadBitmap(ctx.getResources(), name);
				if (bmp != null) {
					bmp = scaleBitmap(ctx, bmp, sizePx);
				}

				// Hashtable rejects null values, so a failed load is not cached and the same name
				// is loaded again on every later call.
				if (bmp != null) {
					bitmapCache.put(name + "_" + sizePx, bmp);
				}
			}

			return bmp;
		}catch (Exception ex){ex.printStackTrace();}
		return null;
	}

	/**
	 * Returns 0, which Android never uses as a real resource id, when the class has no entry.
	 * Callers can test for 0, as createImageView does.
	 */
	public static int getResourceIdFor(Class c) {
		Integer icon = (Integer) resourceIdByClass.get(c);
		return icon == null ? 0 : icon;
	}

	/**
	 * Lays the values out as clickable labels in a GridLayout with spanCount columns, wrapped in
	 * vertical and horizontal scroll views so large grids can be panned both ways. Tapping a label
	 * closes the dialog and reports that single value. The dialog only has a Cancel button, which
	 * reports nothing.
	 */
	public static AlertDialog showGridChoiceDialog(final Context ctx, Object[] values, int spanCount, final SelectionCallback callback){
		if(values ==null) values = new Object[]{};
		// values is reassigned above, so the lambdas below need this separate final reference to
		// capture it.
		final Object[] finalValues = values;

		TextView[] labels = createLabelViews(ctx, values, null);
		ScrollView scrollView = new ScrollView(ctx);
		HorizontalScrollView horzScrollView = new HorizontalScrollView(ctx);
		GridLayout layout = new GridLayout(ctx);
		// The grid sits inside a centred LinearLayout, so a grid narrower than the dialog is
		// centred within the horizontal scroll view.
		LinearLayout cvw = createHorizontalRow(ctx, false, layout);
		cvw.setGravity(Gravity.CENTER);

		layout.setColumnCount(spanCount);
		layout.setUseDefaultMargins(true);
		scrollView.addView(horzScrollView);
		horzScrollView.addView(cvw);

		setPadding(ctx,12,12,12,12,layout);

		for(int i =0; i < labels.length; i++){
			setPadding(ctx,10,10,10,10,labels[i]);
			// 42dp minimum width keeps short labels such as single digits at a tappable size.
			labels[i].setMinWidth(dpToPx(ctx,42));
			LinearLayout cv = createHorizontalRow(ctx,false,labels[i]);
			cv.setGravity(Gravity.CENTER);
			// Adding at index i keeps the grid order equal to the values order that the click
			// handlers below rely on.
			layout.addView(cv, i);
		}

		// showCustomDialog shows the dialog at once. A null callback means Cancel only closes it.
		AlertDialog dialog = UiHelper.showCustomDialog(ctx, null, null,"Cancel", scrollView, null);

		// Listeners are attached after the dialog exists because each lambda captures the dialog
		// in order to dismiss it.
		for(int i =0; i < labels.length; i++) {
			final Object v = finalValues[i];
			labels[i].setOnClickListener(
					(elm)->{
						try {
							// Dismissing first means the grid dialog is already closing when the
							// callback runs, for example if the callback opens another dialog.
							dialog.dismiss();
							callback.onSelected(new Object[]{v});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			);
		}

		return dialog;
	}

	/**
	 * Vertical bar whose first row is a left ButtonBar, a weighted title and a right ButtonBar,
	 * with a description label below it that stays hidden until setDescription gets non-blank
	 * text. darkMode picks the colour attributes for the title, text buttons and icon buttons.
	 */
	public static class TitleBar extends LinearLayout{
		public ButtonBar rightBar, leftBar;
		public boolean darkMode;
		public TextView titleView, descriptionView;
		public enum Side {
			Left, Right;
		}
		public TitleBar(Context context, boolean darkMode, boolean hasBackground, boolean isMainTitle, String title) {
			super(context);

			this.darkMode = darkMode;

			LinearLayout topVw = new LinearLayout(context);
			topVw.setOrientation(HORIZONTAL);

			setOrientation(VERTICAL);

			rightBar = new ButtonBar(context, false);
			leftBar = new ButtonBar(context, false);

			titleView = createLabel(context, title);
			// Created with null text and hidden. setDescription controls its visibility later.
			descriptionView = createStyledLabel(context, null, 2131100454, R.attr.colorTextPrimary, 6);
			descriptionView.setVisibility(View.GONE);

			// isMainTitle chooses between two dimension resources for the title text size.
			setTextSizeRes(getContext(), isMainTitle ? 2131100457 : 2131100456, titleView);

			setTextColorRes(getContext(), darkMode ? R.attr.colorTextPrimary : R.attr.colorOnLightBar, titleView);
			setVerticalPaddingDp(getContext(), 8, titleView);

			// The title takes weight 1 with zero width, so it fills the space between the two bars
			// and pushes the right bar to the far edge.
			topVw.addView(leftBar, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			topVw.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
			topVw.addView(rightBar, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

			this.addView(topVw);

			this.addView(descriptionView);

			// Without hasBackground the bar keeps the default, transparent LinearLayout
			// background.
			if (hasBackground) {
				setBackgroundColors(context, R.attr.colorBarBackground, this);
			}
		}

		public ButtonBar getBar(Side side){
			return side == Side.Right ? rightBar : leftBar;
		}

		/**
		 * align is passed to ButtonBar.addIconButton as its selected flag, which chooses the
		 * button background. The tint applied here replaces the colour filter the bar applied from
		 * its own iconTint.
		 */
		public ImageButton addButton(Side side, int iconResId, boolean align, View.OnClickListener clickListener){
			ImageButton iv = getBar(side).addIconButton(iconResId, align, clickListener);
			UiHelper.tintImageViews(getContext(), darkMode ? R.attr.colorTextEmphasis : R.attr.colorOnLightBar, iv);
			return iv;
		}

		/**
		 * Appends a "|" divider label to the chosen bar. Views already in the bar are left in
		 * place.
		 */
		public void clearBar(Side side){
			getBar(side).addDivider();
		}

		/**
		 * The colour set here overrides the iconTint-based text colour that
		 * ButtonBar.addTextButton applied.
		 */
		public TextView addTextButton(Side side, String text, boolean align, View.OnClickListener clickListener){
			TextView tv = getBar(side).addTextButton(text, align, clickListener);
			UiHelper.setTextColorRes(getContext(), darkMode ? R.attr.colorTextPrimary : R.attr.colorOnLightBar, tv);
			return tv;
		}

		public void setTitle(String text){
			titleView.setText(text);
		}

		public void setDescription(String text){
			descriptionView.setText(text);
			// Null or whitespace-only text hides the row, so the title bar does not reserve space
			// for an empty description.
			descriptionView.setVisibility(text == null || text.trim().isEmpty() ? GONE : VISIBLE);
		}
	}

	/**
	 * labels are shown in place of each value's toString. They are matched to values by index, so
	 * both arrays need the same length. The dialog is returned unshown.
	 */
	public static AlertDialog showLabeledChoiceDialog(final Context ctx, String title, Object[] values,
			String[] labels, boolean isMultiChoice, final SelectionCallback callback) {
		return buildChoiceDialog(ctx, title, values, labels, null, isMultiChoice, callback);
	}

	/**
	 * Builds one SeriesTableAdapter per series with percent formatting off and the label column as
	 * wide as a data column. The caller must call show() on the result. With no series, the table
	 * starts with no adapter.
	 */
	public static AlertDialog showTableDialog(final Context ctx, DataSeries... series) {
		final SeriesTableAdapter[] tbl = new SeriesTableAdapter[series.length];
		for(int i =0; i < series.length; i++) {
			tbl[i] = new SeriesTableAdapter(ctx, series[i], false);
			tbl[i].setFormatAsPercent(false);
			tbl[i].setLabelWidth(tbl[i].getColumnWidth(), true);
		}
		return showTablePicker(ctx, tbl);
	}

	/**
	 * Builds a vertical block with a row of min, caption and max labels, a RangeSeekBar, and, for
	 * time data with Long bounds, a row of period presets. Moving the thumbs maps the raw values
	 * through logScaleValue before updating the labels and calling listener.
	 */
	public static ViewGroup createRangeSeekRow(final Context ctx,String caption, final DataType type, final Number min, final Number max,
			Number selectedMin, Number selectedMax, final OnRangeSeekBarChangeListener listener){
		LinearLayout rsk = new LinearLayout(ctx);
		LinearLayout lbls = new LinearLayout(ctx);

		rsk.setOrientation(LinearLayout.VERTICAL);
		lbls.setOrientation(LinearLayout.HORIZONTAL);

		setPadding(ctx, 6,6,6,6,rsk);

		// The initial labels show selectedMin and selectedMax as given, without the log mapping
		// applied to later drag updates.
		final TextView selectMinVw = createStyledLabel(ctx, formatValue(type, selectedMin),  2131100457, R.attr.colorHighlightText, 4);
		final TextView labelVw = createStyledLabel(ctx, caption,  2131100454, R.attr.colorTextSecondary, 4);
		final TextView selectMaxVw = createStyledLabel(ctx, formatValue(type, selectedMax),  2131100457, R.attr.colorHighlightText, 4);

		// Weights 2:1:2 give each selection label 40% of the row and the caption 20%.
		lbls.addView(selectMinVw, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
		lbls.addView(labelVw, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		lbls.addView(selectMaxVw, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
		
		rsk.addView(lbls);

		selectMaxVw.setGravity(Gravity.RIGHT);
		selectMaxVw.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
		labelVw.setGravity(Gravity.CENTER);

		// These are static fields, so the values are shared by every RangeSeekBar that reads them,
		// not only by the bar created next.
		RangeSeekBar.selectedRangeColor =getThemeColor(ctx, R.attr.colorHighlightText);
		RangeSeekBar.thumbColor = getThemeColor(ctx,R.attr.colorIconTint);
		final RangeSeekBar rs = new RangeSeekBar(min, max, ctx);
		rs.setSelectedMinValue(selectedMin);
		rs.setSelectedMaxValue(selectedMax);
		rsk.addView(rs);
		
		final OnRangeSeekBarChangeListener rsbListener = new OnRangeSeekBarChangeListener() {

			@Override
			public void onRangeChanged(RangeSeekBar bar, Object newMin, Object newMax) {
				updateLabels(bar, (Number) newMin, (Number) newMax);
			}

			// Each raw value is mapped as vMin + range * logScaleValue(...). With min 0 and max
			// 100, a raw 50 normalises to 0.5 and log2(1.5) is about 0.585, so the label and
			// listener see about 58.5; raw 0 and 100 map to 0 and 100.
			public void updateLabels(RangeSeekBar bar, Number newMin, Number newMax) {
				try {
					double vMin = min.doubleValue();
					double vMax = max.doubleValue();
					double range = vMax - vMin;

					// Assigning a double expression to a Number boxes it as Double, so listener
					// receives Doubles even when min and max are Longs.
					newMin = vMin + range*logScaleValue(vMin , vMax, newMin.doubleValue(), 2);
					newMax = vMin + range*logScaleValue(vMin , vMax, newMax.doubleValue(), 2);

					selectMinVw.setText(formatValue(type, newMin));
					selectMaxVw.setText(formatValue(type, newMax));

					// The caller gets the mapped values, the same numbers the labels show, not the
					// bar's raw positions.
					listener.onRangeChanged(bar, newMin, newMax);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		rs.setNotifyWhileDragging(true);
		rs.setOnRangeSeekBarChangeListener(rsbListener);

		// Presets appear only when both bounds are boxed Longs holding epoch milliseconds. Integer
		// bounds or a non-time type leave out the preset row.
		if(type instanceof TimeType && min instanceof Long && max instanceof Long){

			final Date ts0 = new Date(min.longValue());
			final Date ts1 = new Date(max.longValue());
			
			// The order must match applyRangePreset, which identifies the clicked preset by its
			// index in dateLabels, 0 to 7.
			String[] tlbls = new String[]{"1M", "3M", "6M", "1Y", "2Y", "3Y", "5Y", "10Y"};
			final TextView[] dateLabels = createLabels(ctx, tlbls);
			
			for(int i =0; i < dateLabels.length; i++){
				// Every label gets its own listener built from the same bounds, labels, bar, text
				// views and caller listener.
				dateLabels[i].setOnClickListener(new CustomOnClickListener(ts0, ts1, dateLabels, rs, selectMinVw, type, selectMaxVw, listener));
			}
			
			View row = createScrollableRow(ctx, dateLabels);
			rsk.addView(row);
		}
		
		return rsk;
	}
	
	/**
	 * showConfirmDialog reports true for the positive button and false for the negative button or,
	 * when requested, for a dismissal.
	 */
	public interface ConfirmCallback{
		public void onResult(boolean result);
	}
	
	
	/**
	 * Time values are read as epoch milliseconds and formatted with TimeType's shared day format.
	 * Other types use the type's own display method.
	 */
	private static String formatValue(DataType type, Number num){
		if(type instanceof TimeType)
			return TimeType.dayFormat.format(new Date(num.longValue()));
		else
			return type.display(num);
	}
	

	/**
	 * Sets the selection to end at ts1 and start the clicked preset's period earlier, never before
	 * ts0. For example, if the data spans eight months and "1Y" is clicked, the start one year
	 * before ts1 falls before ts0 and is clamped to ts0, which selects the whole span.
	 */
	private static void applyRangePreset(Date ts0, Date ts1, TextView[] dateLabels, RangeSeekBar rs,  TextView selectMinVw, 
			DataType type, TextView selectMaxVw, final OnRangeSeekBarChangeListener listener, View clickView){
		try{

			// Inverted bounds leave the bar, labels and listener untouched.
			if(ts0.after(ts1)) return;

			Date minDate = ts0;
			Date maxDate = ts1;

			// Preset
			if( clickView == dateLabels[0]){
				minDate = DateUtils.addMonths(ts1, -1);
			}
			if( clickView == dateLabels[1]){
				minDate = DateUtils.addMonths(ts1, -3);
			}
			if( clickView == dateLabels[2]){
				minDate = DateUtils.addMonths(ts1, -6);
			}
			if( clickView == dateLabels[3]){
				minDate = DateUtils.addYears(ts1, -1);
			}
			if( clickView == dateLabels[4]){
				minDate = DateUtils.addYears(ts1, -2);
			}
			if( clickView == dateLabels[5]){
				minDate = DateUtils.addYears(ts1, -3);
			}
			if( clickView == dateLabels[6]){
				minDate = DateUtils.addYears(ts1, -5);
			}
			if( clickView == dateLabels[7]){
				minDate = DateUtils.addYears(ts1, -10);
			}
			if(ts1.after(maxDate))
				maxDate = ts1;

			// Clamping to ts0 keeps long presets such as "10Y" inside the data's range.
			if(minDate.before(ts0))
				minDate = ts0;

			
			// Raw epoch milliseconds are used here, without the log mapping of updateLabels, and
			// the listener receives them as boxed Longs.
			rs.setSelectedMinValue(minDate.getTime());
			rs.setSelectedMaxValue(maxDate.getTime());

			selectMinVw.setText(formatValue(type, minDate.getTime()));
			selectMaxVw.setText(formatValue(type, maxDate.getTime()));
			// The caller's listener is called directly, so preset changes do not pass through the
			// mapping listener attached to the bar.
			listener.onRangeChanged(rs, minDate.getTime(), maxDate.getTime());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Compares string forms case-insensitively and returns the first match, or -1. String.valueOf
	 * turns null into "null", so a null value matches a null entry and also an entry whose text is
	 * "NULL".
	 */
	public static int indexOfValue(Object value, Object[] values) {		
		for(int i =0; i < values.length; i++) {
			if(String.valueOf(value).equalsIgnoreCase(String.valueOf(values[i])))
				return i;
		}
		return -1;
	}
	
	/**
	 * Removes img tags before HTML parsing, so Html.fromHtml never has to load images. The
	 * pattern's dot does not match line breaks, so only tags written on one line are removed. Null
	 * input and parse failures both return null.
	 */
	public static Spanned fromHtmlSafe(String text) {
		try {
			return text == null ? null : Html.fromHtml(text.replaceAll("<img.+?>", ""));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The 500 ms delay runs the scroll after pending layout passes, when getTop holds real
	 * positions rather than the pre-layout zero.
	 */
	public static void scrollToViewLater(final View view) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollParentTo(view, view.getParent(), 0);
			}
		},500);
	}

	/**
	 * Climbs the parent chain, adding each intermediate parent's top to offset, until it reaches a
	 * ScrollView, which then scrolls to the view's top plus offset. For example, a view at top 40
	 * inside a layout at top 300 inside a ScrollView scrolls to 340. A null parent ends the
	 * search, and a parent that is not a View ends it through the catch.
	 */
	private static void scrollParentTo(View view, ViewParent parent, int offset) {
		if (parent == null) return;
		try {
			if (parent instanceof ScrollView) {
				((ScrollView) parent).smoothScrollTo(0, view.getTop() + offset);
			} else {
				scrollParentTo(view, parent.getParent(), offset + ((View) parent).getTop());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes three strings under key plus "_ID", "_GROUP" and "_LABEL", the layout
	 * readItemFromBundle expects. source must not be null.
	 */
	public static void putItemToBundle(Bundle bundle, String key, Identifier source) {
		bundle.putString(key+"_ID", source.getId());
		bundle.putString(key + "_GROUP", source.getGroup());
		bundle.putString(key + "_LABEL", source.getLabel());
	}

	/**
	 * Needs both id and group to build an Identifier. The label may be missing and is then null. A
	 * null bundle or a missing id or group returns null.
	 */
	public static Identifier readItemFromBundle(Bundle bundle, String key) {
		if(bundle ==null) return null;

		Identifier i = null;

		String id = bundle.getString(key + "_ID");
		String group = bundle.getString(key + "_GROUP");
		String lbl = bundle.getString(key + "_LABEL");
		if (id != null && group != null) {
			i = new Identifier(id, group, lbl);
		}

		return i;
	}

	/**
	 * Boolean theme attributes resolve to non-zero data when true. An attribute the theme does not
	 * define leaves data at 0 and reads as false.
	 */
	public static boolean isThemeFlagSet(Context ctx, int attrId) {
		TypedValue typedValue = new TypedValue();
		ctx.getTheme().resolveAttribute(attrId, typedValue, true);
		return (typedValue.data!=0);
	}

	/**
	 * The attribute must resolve to a colour resource. An attribute holding a literal colour gives
	 * resourceId 0, for which ContextCompat.getColor throws Resources.NotFoundException.
	 */
	public static int getThemeColor(Context ctx, int attrId) {
		return ContextCompat.getColor(ctx, getThemeResourceId(ctx, attrId));
	}

	/**
	 * Returns 0 when the attribute cannot be resolved or holds an inline value instead of a
	 * resource reference.
	 */
	public static int getThemeResourceId(Context ctx, int attrId) {
		TypedValue typedValue = new TypedValue();
		ctx.getTheme().resolveAttribute(attrId, typedValue, true);
		return typedValue.resourceId;
	}

	public static String getThemeString(Context ctx, int attrId) {
		return ctx.getString(getThemeResourceId(ctx, attrId));
	}

	/**
	 * With stretch each child gets zero width and weight 1, so the row is split evenly. Without it
	 * children keep their natural size.
	 */
	public static LinearLayout createHorizontalRow(Context ctx, boolean stretch, View... views){
		LinearLayout vw = new LinearLayout(ctx);
		vw.setOrientation(LinearLayout.HORIZONTAL);
		for (View v : views) {
			if(stretch) {
				vw.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			}else {
				vw.addView(v);
			}
		}
		return vw;
	}

	public static LinearLayout createVerticalRow(Context ctx, View... views){
		LinearLayout vw = new LinearLayout(ctx);
		vw.setOrientation(LinearLayout.VERTICAL);
		for (View v : views) {
			vw.addView(v);
		}
		return vw;
	}


	// Maps num from [vMin, vMax] onto a logarithmic scale of the given base
	private static double logScaleValue(double vMin, double vMax, double num, double base){
		// Normalises num to the 0..1 range; for example 75 within [50, 100] becomes 0.5.
		double val = normalizeValue(vMin, vMax, num);
		// Division binds before subtraction, so with base 2 the second term is 1 / (1 - 0) = 1 and
		// the whole expression reduces to log2(normalized + 1), mapping 0 to 0 and 1 to 1 with
		// values in between pushed upwards.
		return logBase(val + 1.0, base) - logBase(2.0, base) / (logBase(2.0, base) - logBase(1.0, base)) + 1.0;
	}

	private static double normalizeValue(double vMin, double vMax, double n){
		// Equal bounds make the denominator zero, and the double division then yields NaN or
		// infinity rather than throwing.
		return (n - vMin) / (vMax - vMin);
	}

	// Logarithmus Berechnung
	private static double logBase(double value, double base) {
	  // Change of base through natural logarithms. A value of 0 gives negative infinity and a
	  // negative value gives NaN.
	  return Math.log(value) / Math.log(base);
	}

	/**
	 * The parameter is treated as scaled pixels, so the result follows the user's font scale. The
	 * cast truncates the fraction.
	 */
	public static int spToPx(Context ctx, float dp){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp,ctx.getResources().getDisplayMetrics());
	}

	/**
	 * getDimension already returns pixels and COMPLEX_UNIT_PX leaves the value unchanged, so the
	 * result is that dimension truncated to an int.
	 */
	public static int dimenToPx(Context ctx, int resourceDimen){
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(resourceDimen),ctx.getResources().getDisplayMetrics());
	}

	public static int dpToPx(Context ctx, float dp){
		// Truncates, so at density 2.625 a 42dp value gives 110.25 and returns 110.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,ctx.getResources().getDisplayMetrics());
	}
	
	/**
	 * Time only uses HH:mm, date only uses the device's short date format, and both flags or
	 * neither give time, two spaces, then date. A null date or a formatting failure returns null.
	 */
	public static String formatDateTime(Context ctx, Date ts, boolean logTime, boolean logdate){
		if(ts ==null)
			return null;

		try {
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(ctx);

			java.text.DateFormat timeFormat = new SimpleDateFormat("HH:mm");
			timeFormat.setTimeZone(TimeZone.getDefault());

			if (logTime && !logdate)
				return timeFormat.format(ts);
			else if (!logTime && logdate)
				return dateFormat.format(ts);
			else
				return timeFormat.format(ts) + "  " + dateFormat.format(ts);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Opens the mapped URL with a 5 second connect timeout and decodes the stream; decodeStream
	 * returns null for data it cannot decode. Errors are logged and return null. This does network
	 * I/O on the calling thread, which Android rejects on the main thread.
	 */
	public static Bitmap downloadBitmap (String url) {
		Bitmap bitmap = null;
		try {
			if (url == null || url.trim().isEmpty()) return null;

			URL imgUrl = new URL(app.template.UrlFetcher.mapUrl(url));
			URLConnection uccon = imgUrl.openConnection();
			uccon.setConnectTimeout(5000);
			try (InputStream in = uccon.getInputStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			Log.e("ChartStudio", "Unable to load image '" + url + "': " + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Width is fixed at dpToPx(desiredWidthDp) and height follows the source's aspect ratio. For
	 * example, a 200x100 bitmap at 24dp with density 2 becomes 48x24 pixels.
	 */
	public static Bitmap scaleBitmap(Context ctx, Bitmap bmp, float desiredWidthDp) {
		if (bmp == null) return null;

		float desiredWidthPx = dpToPx(ctx,desiredWidthDp);
		float ratio = (float) bmp.getWidth() / bmp.getHeight();
		float desiredHeight = desiredWidthPx / ratio;
		return Bitmap.createScaledBitmap(bmp, (int) desiredWidthPx, (int) desiredHeight, true);
	}


	public static Bitmap createBitmap(Context ctx, float widthDp, float heightDp) {
		// Both sizes are converted from dp and truncated. ARGB_8888 keeps an alpha channel at four
		// bytes per pixel.
		return Bitmap.createBitmap(dpToPx(ctx, widthDp),dpToPx(ctx, heightDp), Bitmap.Config.ARGB_8888);
	}

	public static ImageButton createIconButton(Context ctx, int drawableId) {
		return createIconButtonWithListener(ctx, drawableId, null);
	}

	public static ImageButton createIconButtonWithListener(Context ctx, int drawableId, View.OnClickListener listener) {
		// The fourth argument is a style resource used as the default style, with no default style
		// attribute.
		ImageButton iv = new ImageButton(ctx,null, 0,2131952748);
		iv.setImageResource(drawableId);
		if (listener != null) iv.setOnClickListener(listener);
		return iv;
	}

	/**
	 * A zero id leaves the view empty. useWrapContent turns on adjustViewBounds, so the view
	 * resizes to keep the drawable's aspect ratio.
	 */
	public static ImageView createImageView(Context ctx, int drawableId, boolean useWrapContent) {
		ImageView iv = new ImageView(ctx);
		if(drawableId !=0)
			iv.setImageResource(drawableId);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setAdjustViewBounds(useWrapContent);
		return iv;
	}

	// Upper-case caption with a leading icon, centered in a frame of minimum width
	public static ViewGroup createTabHeader(Context ctx, String caption, int iconResId) {
		TextView tv = new TextView(ctx);
		// Upper-casing uses the default locale. A null caption stays null.
		tv.setText(caption == null ? null : caption.toUpperCase());
		tv.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		tv.setCompoundDrawablePadding(dpToPx(ctx, 6));
		setTextSizeRes(ctx, 2131100454, tv);
		setTextColorRes(ctx, R.attr.colorTabText, tv);
		// Tinting comes after the icon is set because it applies to the compound drawables present
		// at that moment. With iconResId 0 there is no drawable and nothing is tinted.
		tintCompoundDrawables(ctx, R.attr.colorTabText, tv);
		FrameLayout frame = new FrameLayout(ctx);
		frame.setMinimumWidth(dpToPx(ctx, 100));
		frame.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return frame;
	}

	public static TextView createLabel(Context ctx, String text) {
		TextView tw = new TextView(ctx);
		tw.setText(text);
		tw.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// Despite its name, this holds a pixel dimension from a resource, used as padding on all
		// four sides.
		float density = ctx.getResources().getDimension(2131099739);
		// Sizes in pixels from a dimension resource, so the value is not scaled a second time as
		// sp would be.
		tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(2131100456));
		tw.setPadding((int) density, (int) density, (int) density, (int) density);
		return tw;
	}

	/**
	 * A negative paddingDp keeps createLabel's padding, and 0 for size or colour keeps its
	 * defaults. paddingDp 0 still applies, replacing the vertical padding with zero.
	 */
	public static TextView createStyledLabel(Context ctx, String text, int fontSizeRes, int fontColorAttr, int paddingDp) {
		TextView tw = createLabel(ctx, text);
		if(paddingDp >=0)
			setVerticalPaddingDp(ctx, paddingDp, tw);
		if(fontSizeRes !=0)
			setTextSizeRes(ctx, fontSizeRes, tw);
		if(fontColorAttr !=0)
			setTextColorRes(ctx, fontColorAttr, tw);
		return tw;
	}

	/**
	 * Adds an optional left drawable and click listener, and uses the theme's
	 * selectableItemBackground so the label shows touch feedback.
	 */
	public static TextView createSelectableText(Context ctx, int drawableResId, String text, View.OnClickListener listener) {
		TextView label = createLabel(ctx,text);
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		float density = ctx.getResources().getDimension(2131099739);
		label.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
		label.setPadding((int) density, (int) density, (int) density, (int) density);
		label.setCompoundDrawablePadding((int) density);
		if (listener != null) label.setOnClickListener(listener);
		TypedValue outValue = new TypedValue();
		ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		label.setBackgroundResource(outValue.resourceId);
		return label;
	}

	public static TextView createClickableLabel(Context ctx, int drawableResId, String text, View.OnClickListener listener) {
		TextView label = createSelectableText(ctx,drawableResId,text,listener);
		// Replaces the selectable background set by createSelectableText with a fixed drawable
		// resource, then applies a smaller text size and 6dp padding.
		label.setBackgroundResource(2131165595);
		setTextSizeRes(ctx, 2131100454, label);
		setPadding(ctx,6,6,6,6,label);
		return label;
	}

	/**
	 * Text is left-aligned next to an optional left drawable. The font size is a pixel dimension
	 * from resources, so it is applied with COMPLEX_UNIT_PX.
	 */
	public static Button createButton(Context ctx, int drawable, String text, View.OnClickListener onClick) {
		Button button = new Button(ctx);
		button.setText(text);
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		button.setBackgroundResource(2131165595);
		int density = (int) ctx.getResources().getDimension(2131099739);
		float fontSize = ctx.getResources().getDimension(2131099736);
		button.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		button.setPadding(density, density, density, density);
		button.setCompoundDrawablePadding(density);
		if (onClick != null) button.setOnClickListener(onClick);
		return button;
	}

	/**
	 * Wraps a MenuBuilder and MenuPopupHelper so a popup menu can be filled by code or from a menu
	 * resource and shown under an anchor view. Item clicks go to the listener set through
	 * setItemClickListener.
	 */
	public static class PopupMenuHelper {

		private final MenuBuilder menu;
		private final MenuPopupHelper popup;
		private PopupMenu.OnMenuItemClickListener itemClickListener;
		private final Context context;

		/**
		 * No click listener is installed on the anchor, so the caller must call showPopup itself.
		 */
		public PopupMenuHelper(final View anchorView) {
			this(null, anchorView, true);
		}

		public PopupMenuHelper(final View anchorViewListener, final View anchorPopup) {
			this(anchorViewListener, anchorPopup, true);
		}

		public PopupMenuHelper(final View anchorviewListener, final View anchorPopup, boolean showIcons) {
			// Menu, popup and inflater all share this themed context, so inflated items and the
			// popup use the same style resource.
			this.context = new ContextThemeWrapper(anchorPopup.getContext(), 2131951946);
			this.menu = new MenuBuilder(this.context);
			this.popup = new MenuPopupHelper(this.context, this.menu, anchorPopup);
			// With showIcons the popup draws item icons, which a plain popup menu hides by
			// default.
			this.popup.setForceShowIcon(showIcons);
			if(anchorviewListener!=null)
				anchorviewListener.setOnClickListener((view)->onAnchorClick(view));
			this.menu.setCallback(new MenuBuilder.Callback() {
				@Override
				public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
					// Returns the listener's result, or false when no listener is set.
					if (itemClickListener != null)
						return itemClickListener.onMenuItemClick(item);
					return false;
				}

				@Override
				public void onMenuModeChange(MenuBuilder menu) {
				}
			});
		}

		private void onAnchorClick(View v){
			try {
				// Failures while showing are printed and the popup stays closed.
				this.popup.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public MenuInflater getMenuInflater() {
			// Each call creates a new inflater bound to the themed context.
			return new MenuInflater(this.context);
		}

		public void inflateMenu(int menuRes) {
			getMenuInflater().inflate(menuRes, this.menu);
		}

		public void setItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
			this.itemClickListener = listener;
		}

		public Menu getMenu() {
			return this.menu;
		}

		public MenuItem addItem(String caption) {
			return this.addItemWithIcon(caption,0, null);
		}
		public MenuItem addItemWithIcon(String caption, int iconId, MenuItem.OnMenuItemClickListener clickListener) {
			return this.addItemToMenu(null,caption,  iconId, clickListener);
		}

		public MenuItem addItemToMenu(SubMenu submenu, String caption, int iconId, MenuItem.OnMenuItemClickListener clickListener) {
			// A null submenu adds to the top-level menu. An icon id of 0 and a null listener are
			// skipped.
			Menu rootMenu = submenu == null ?  this.getMenu() : submenu;
			MenuItem item = rootMenu.add(caption);
			if(iconId !=0)
				item.setIcon(iconId);
			if(clickListener !=null)
				item.setOnMenuItemClickListener(clickListener);
			return item;
		}
		
		public void dismiss() {
			this.popup.dismiss();
		}

		public void showPopup() {
			this.popup.show();
		}
	}

	/**
	 * Shows one SeriesTableAdapter at a time in a TableView. A title-bar button opens a choice
	 * dialog listing the tables by toString, and choosing one swaps the adapter and title. The
	 * first table is shown at start and the dialog is returned unshown.
	 */
	public static AlertDialog showTablePicker(final Context ctx, final SeriesTableAdapter... tables) {
		AlertDialog dialog = null;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
		try {
			final TableView vw = new TableView(ctx);

			TitleBar titleVw = new TitleBar(ctx, false, true, true, "");
			// The button is created without a listener and gets its listener on the returned
			// ImageButton.
			titleVw.addButton(TitleBar.Side.Right, 2131165492, false, null).setOnClickListener((view)->{
					try {
						// showChoiceDialog returns its dialog unshown, hence the explicit show()
						// at the end.
						showChoiceDialog(ctx, "Select Data", tables, false, new SelectionCallback() {
							@Override
							public void onSelected(Object[] args) {
								try {
									if (args.length == 0) return;

									if (args[0] instanceof SeriesTableAdapter) {
										vw.setAdapter((SeriesTableAdapter) args[0]);
										titleVw.setTitle(args[0].toString());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				});

			// With no tables the view starts empty and the title stays blank.
			if(tables.length !=0){
				vw.setAdapter(tables[0]);
				titleVw.setTitle(tables[0].toString());
			}

			alertBuilder.setView(vw);
			alertBuilder.setPositiveButton("Close", null);
			alertBuilder.setCustomTitle(titleVw);

			dialog =  alertBuilder.create();
			dialog.getWindow().setBackgroundDrawableResource(2131165603);

		} catch (Exception e) {
			e.printStackTrace();
			// If building failed, a dialog is still created from whatever the builder had
			// received, so callers get a non-null dialog.
			dialog = alertBuilder.create();
		}
		return dialog;
	}

	/**
	 * Compares each label's text with the object's toString. Every label that matches gets the
	 * highlight colour and the rest get the secondary colour. A null object leaves all colours
	 * unchanged.
	 */
	public static void highlightSelected(Context ctx, TextView[] labels, Object selectedObj){
		if(selectedObj ==null) return;

		for(int i =0; i < labels.length; i++) {
			boolean isSelected = selectedObj.toString().equals(labels[i].getText());
			setTextColorRes(ctx, isSelected ? R.attr.colorHighlightText : R.attr.colorTextSecondary, labels[i]);
		}
	}

	/**
	 * Labels come from each value's toString, with "< NONE >" for null values. The dialog is
	 * returned unshown.
	 */
	public static AlertDialog showChoiceDialog(final Context ctx, String title, Object[] values,boolean isMultiChoice, final SelectionCallback callback){
		return buildChoiceDialog(ctx, title, values, null, null, isMultiChoice, callback);
	}

	/**
	 * The size 24 goes through loadBitmap as 24dp. When no bitmap loads, a fixed drawable resource
	 * is used instead.
	 */
	public static void setMenuIcon(final Context ctx, MenuItem item, String iconName){
		BitmapDrawable ico = UiHelper.loadIconDrawable(ctx, iconName, 24);
		if(ico !=null){
			item.setIcon(ico);
		}
		else{
			item.setIcon(2131165475);
		}
	}
	public static void setFlagIcon(final Context ctx, MenuItem item, Locale loc){
		// The country code is the icon name. A null locale or an empty country goes through
		// loadBitmap's null path and gets the fallback icon.
		setMenuIcon(ctx, item, loc==null?null:loc.getCountry());
	}

	/**
	 * Builds a single- or multi-choice list with the TitleBar as its title. values must not be
	 * null because its length sizes the defaults, and labels and isSelectedArray must match it by
	 * index. Returned unshown.
	 */
	public static AlertDialog buildChoiceDialog(final Context ctx, String title, final Object[] values, String[] labels, boolean[] isSelectedArray,boolean isMultiChoice, final SelectionCallback callback) {
		if(isSelectedArray ==null) isSelectedArray = new boolean[values.length];

		if(labels==null){
			labels = new String[values.length];
			for(int l =0; l < values.length; l++){
				labels[l] = values[l] ==null?"< NONE >":values[l].toString();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		TitleBar titleVw = new TitleBar(ctx, false, true, false, title);
		builder.setCustomTitle(titleVw);

		if(isMultiChoice) {

			final ArrayList<String> selectionList = new ArrayList<String>();
			// This is the caller's own array when one is passed, so it is updated as boxes are
			// toggled, even if the dialog is then cancelled.
			final boolean[] selectionArray = isSelectedArray;
			builder.setMultiChoiceItems(labels, isSelectedArray,new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					selectionArray[which] = isChecked;
				}
			});

			// Collects the checked values in index order. An empty selection still calls the
			// callback with an empty array.
			builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if(callback !=null){
						List<Object> selected = new ArrayList<Object>();
						for (int  i =0; i < selectionArray.length; i++){
							if(selectionArray[i])
								selected.add(values[i]);
						}

						callback.onSelected(selected.toArray());
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		else {
			// A list set with setItems closes the dialog when an item is tapped, and the callback
			// gets a one-element array.
			builder.setItems(labels, new DialogInterface.OnClickListener() {
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					if(callback !=null){
						callback.onSelected(new Object[]{values[which]});
					}
				}
			});
		}

		// Creating and Building the Dialog 
		final AlertDialog alertDialog = builder.create();
		// getWindow is only usable after create(), so the background is set here rather than on
		// the builder.
		alertDialog.getWindow().setBackgroundDrawableResource(2131165603);

		return alertDialog;

	}


	/**
	 * The exception's message can be null, which gives an alert with no message text.
	 */
	public static void showErrorDialog(final Context ctx, String title, Throwable e) {
		e.printStackTrace();
		showAlert(ctx, title, e.getMessage());
	}

	/**
	 * Built, shown and returned. A failure is printed and leaves the result null, or created but
	 * not shown if show() was what threw.
	 */
	public static AlertDialog showAlert(final Context ctx, String title, String message){
		AlertDialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			});

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			dialog = builder.create();
			dialog.getWindow().setBackgroundDrawableResource(2131165603);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * Shows the dialog at once. Each button removes the dismiss listener before reporting, so a
	 * button press gives exactly one result. When dismissOnFocusLoss is false, closing by back or
	 * outside touch reports false. When it is true, such a close reports nothing.
	 */
	public static AlertDialog showConfirmDialog(final Context ctx, String title, String message, String posButton, String negButton, final boolean dismissOnFocusLoss, final ConfirmCallback callback){
		AlertDialog ad = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try{
					((AlertDialog) dialog).setOnDismissListener(null);
					if(callback!=null){
						callback.onResult(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					((AlertDialog) dialog).setOnDismissListener(null);
					if(callback!=null){
						callback.onResult(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		if(!dismissOnFocusLoss){
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				  @Override
				  public void onDismiss(DialogInterface dialog) {
						try{
							if(callback!=null){
								callback.onResult(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		}

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		ad = builder.create();
		ad.getWindow().setBackgroundDrawableResource(2131165603);
		ad.show();
		return ad;
	}

	public static AlertDialog showOkCancelDialog(final Context ctx, String title, String message,final ConfirmCallback callback){
		// Dismissal without a button counts as Cancel and reports false.
		return showConfirmDialog(ctx, title, message,"OK", "Cancel", false, callback);
	}

	/**
	 * Null title or button text leaves that part out. Buttons report true or false, while closing
	 * by back or outside touch reports nothing. The dialog is shown before it is returned.
	 */
	public static AlertDialog showCustomDialog(final Context ctx, String title, String posButton, String negButton, View view, final ConfirmCallback callback) {
		AlertDialog ad = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if(title !=null)
			builder.setTitle(title);

		builder.setView(view);
		if(posButton !=null) {
			builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (callback != null) {
						callback.onResult(true);
					}
				}
			});
		}
		if(negButton !=null) {
			builder.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (callback != null) {
						callback.onResult(false);
					}
				}
			});
		}
		
		ad = builder.create();
		ad.getWindow().setBackgroundDrawableResource(2131165603);
		ad.show();
		return ad;
	}

	/**
	 * Uses the same padding and text size resources as createLabel, with a drawable resource as
	 * background.
	 */
	public static EditText createEditText(Context ctx,String defaultText ) {
		EditText tw = new EditText(ctx);
		tw.setText(defaultText);
		tw.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		float density = ctx.getResources().getDimension(2131099739);
		tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(2131100456));
		tw.setPadding((int) density, (int) density, (int) density, (int) density);
		tw.setBackgroundResource(2131165594);
		
		return tw;
	}

	public static Spinner createSpinner(Context ctx, Object value, Object[] values) {
		return createConfiguredSpinner(ctx, value, values, 0, false, false);
	}
	
	public static Spinner createConfiguredSpinner(Context ctx, Object value, Object[] values, int iconResId, boolean showIconsOnly, boolean dropDownOnly) {
		// MODE_DIALOG opens the choices in a dialog instead of a dropdown. The adapter is
		// installed in a posted task, so the new spinner has no adapter or selection until that
		// task runs.
		Spinner spinner = new Spinner(ctx, Spinner.MODE_DIALOG);
		int density = (int) ctx.getResources().getDimension(2131099739);
		spinner.setPadding(density, density, density, density);
		spinner.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		populateSpinnerLater(spinner, value, values, iconResId, showIconsOnly, dropDownOnly);
		return spinner;
	}

	
	/**
	 * A value not found in values is passed to Parameter.concatValues ahead of values, so the
	 * adapter also holds the current value.
	 */
	public static ArrayAdapter createValueAdapter(final Context ctx, Object value, Object[] values, int iconResId, boolean showIconOnly, boolean dropDownOnly){
		if(UiHelper.indexOfValue(value, values) < 0 ){
			Object[] tmpValues = new Object[1];
			tmpValues[0] = value;
			values = Parameter.concatValues(tmpValues, values);	
		}

		// The local class captures ctx, iconResId, showIconOnly and dropDownOnly. It builds a new
		// view for every position and ignores convertView.
		class ValueAdapter extends ArrayAdapter{

			public ValueAdapter(Context context, Object[] values) {
				super(context, android.R.layout.simple_spinner_item, values);
			}

			@Override 
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return getItemView(position, true);
			}

			@Override 
			public android.view.View getView(int position, View convertView, android.view.ViewGroup parent) {
				return getItemView(position, false);
			}

			public View getItemView(int position, boolean asDropDown) {
				Object obj = this.getItem(position);

				View vw = null;
				// Color2 items render as a colour swatch in both the closed spinner and its list.
				if (obj instanceof Color2) {
					vw = createColorSwatch(this.getContext(), (Color2) obj);
				} else {
					TextView tv = createLabel(this.getContext(), obj == null ? "< NONE >" : obj.toString());
					vw = tv;
					setTextSizeRes(ctx, 2131100457, tv);
					// Dropdown rows get a drawable background, 10dp padding on every side and
					// their own text size.
					if (asDropDown) {
						tv.setBackgroundResource(2131165598);
						setVerticalPaddingDp(this.getContext(), 10, tv);
						setHorizontalPadding(this.getContext(), 10, tv);
						setTextSizeRes(ctx, 2131100455, tv);
					} else {
						if(dropDownOnly){
							setTextColorRes(ctx, R.attr.colorOnLightBar, tv);
							tv.setTypeface(null, Typeface.BOLD);
						}
						// Setting an icon clears the text, so the closed spinner shows only the
						// icon. showIconOnly clears the text even when there is no icon.
						if(iconResId !=0) {
							tv.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
							tv.setText(null);

						}
						if(showIconOnly) {
							tv.setText(null);
						}
					}
				}
				return vw;
			}

		}

		return new ValueAdapter(ctx, values);
	}

	public static void populateSpinnerLater(Spinner spinner, Object value, Object[] values, int iconResId, boolean showIconsOnly, boolean dropDownOnly) {		
		// Posting defers filling to the spinner's UI-thread queue, after the current work
		// finishes.
		spinner.post(()->fillSpinner(values, spinner, value, iconResId, showIconsOnly, dropDownOnly));
	}
	
	private static void fillSpinner(Object[] values, Spinner spinner, Object value, int iconResId, boolean showIconOnly, boolean dropDownOnly){
		
		try {
			// A null values array becomes an empty adapter instead of failing.
			Object[] items = values == null ? new Object[]{} : values;
			
			ArrayAdapter adapter = createValueAdapter(spinner.getContext(), value, items, iconResId,showIconOnly, dropDownOnly);
			spinner.setAdapter(adapter);
			int index = UiHelper.indexOfValue(value, values);
			spinner.setSelection(index);
		} catch (Exception e) {
			// On failure the spinner keeps its previous adapter, or none.
			e.printStackTrace();
		}
	}

	/**
	 * date must be non-null to seed the picker. callback runs on every date change, with a Date at
	 * midnight in the default time zone, not on the button. The button only closes the dialog,
	 * which is shown before return.
	 */
	public static AlertDialog showDatePicker(Context ctx,String title, Date date, final SelectionCallback callback){
		AlertDialog dialog = null;
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
		DatePicker datePicker = new DatePicker(ctx);

		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		datePicker.init(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, matching Calendar's MONTH field, so it is passed on
				// unchanged.
				Calendar chosenDate = new GregorianCalendar(year,monthOfYear,dayOfMonth);
				callback.onSelected(new Object[]{new Date(chosenDate.getTimeInMillis())});
			}
		});
		alertBuilder.setTitle(title);
		alertBuilder.setView(datePicker);
		alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dialog = alertBuilder.create();
		dialog.getWindow().setBackgroundDrawableResource(2131165603);
		dialog.show();
		return dialog;
	}

	public static void setTextSizeRes(Context ctx, int dimenId, TextView... vws){
		// getDimension returns pixels, hence COMPLEX_UNIT_PX below.
		float size = ctx.getResources().getDimension(dimenId);
		for (TextView tv : vws) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		}
	}

	public static void setTextColorRes(Context ctx, int attrColorId, TextView... vws){
		// Resolved once and applied to every view.
		int color = getThemeColor(ctx, attrColorId);
		for (TextView tv : vws) {
			tv.setTextColor(color);
		}
	}

	public static void setHorizontalPadding(Context ctx, float leftAndRightDp, View... vws){
		int size = dpToPx(ctx, leftAndRightDp);
		for (View vw : vws) {
			// Only left and right change; top and bottom keep their current values.
			vw.setPadding(size, vw.getPaddingTop(), size, vw.getPaddingBottom());
		}
	}

	public static void setVerticalPaddingDefault(Context ctx, View... vws){
		// Uses a dimension resource for the vertical padding; left and right are kept.
		int size = dimenToPx(ctx, 2131099817);
		for (View vw : vws) {
			vw.setPadding(vw.getPaddingLeft(), size, vw.getPaddingRight(), size);
		}
	}

	public static void setVerticalPaddingDp(Context ctx, float aboveAndBelowDp, View... vws){
		int size = dpToPx(ctx, aboveAndBelowDp);
		for (View vw : vws) {
			vw.setPadding(vw.getPaddingLeft(), size, vw.getPaddingRight(), size);
		}
	}

	public static void setVisibilityAll(int visibility, View... vws){
		for (View vw : vws) {
			// Null entries are skipped, so optional views can be passed directly.
			if(vw!=null)
				vw.setVisibility(visibility);
		}
	}

	public static void setBackgroundColors(Context ctx,int colorId, View... vws){
		int color = getThemeColor(ctx,colorId);
		for (View vw : vws) {
			vw.setBackgroundColor(color);
		}
	}

	public static TextView[] createLabels(Context ctx, Object[] texts) {
		return createLabelViews(ctx, texts, null);
	}

	/**
	 * Null texts become "N/A". drawableResourceIds, when given, needs at least as many entries as
	 * texts. The labels have no click listener yet.
	 */
	public static TextView[] createLabelViews(Context ctx, Object[] texts, int[] drawableResourceIds) {
		final TextView[] labelVws = new TextView[texts.length];

		for(int i = 0; i < labelVws.length; i++){
			int imgId = drawableResourceIds==null?0:drawableResourceIds[i];
			labelVws[i] = createClickableLabel(ctx, imgId, texts[i]!=null?texts[i].toString():"N/A", null);
		}
		return labelVws;
	}

	public static void showSnackbar(View root, String message){
		// LENGTH_LONG keeps the message visible for the long duration defined by the Snackbar
		// library.
		Snackbar snack = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
		snack.setTextColor(getThemeColor(root.getContext(), R.attr.colorTextSecondary));
		snack.setBackgroundTint(getThemeColor(root.getContext(), R.attr.colorSnackbarBackground));
		snack.show();
	}

	public static View createScrollableRow(Context ctx, TextView[] views) {
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);

		// A padded empty TextView after each label spaces the chips apart, including one after the
		// last label.
		for (int i = 0; i < views.length; i++) {
			layout.addView(views[i]);
			TextView spacer = new TextView(ctx);
			setPadding(ctx, 4,4,4,4,spacer);
			layout.addView(spacer);
		}

		setPadding(ctx, 10,8,10,10,layout);

		HorizontalScrollView scrollView = new HorizontalScrollView(ctx);
		// fillViewport stretches the row to the scroll view's width when it is narrower, so the
		// centred gravity can take effect.
		scrollView.setFillViewport(true);
		scrollView.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		return scrollView;
	}

	public static void setDrawablePadding(Context ctx, float dp, TextView... vw){
		for(TextView tv : vw) {
			// A negative dp keeps the current drawable padding.
			int pad = dp < 0 ? tv.getCompoundDrawablePadding() : dpToPx(ctx, dp);
			tv.setCompoundDrawablePadding(pad);
		}
	}

	public static void setPadding(Context ctx, float l, float t, float r, float b, View... vws){
		for (View vw : vws) {
			// A negative side keeps that side's padding, so setPadding(ctx, -1, 8, -1, 8, v)
			// changes only top and bottom.
			int lp = l < 0 ? vw.getPaddingLeft() : dpToPx(ctx, l);
			int tp = t < 0 ? vw.getPaddingTop() : dpToPx(ctx, t);
			int rp = r < 0 ? vw.getPaddingRight() : dpToPx(ctx, r);
			int bp = b < 0 ? vw.getPaddingBottom() : dpToPx(ctx, b);
			vw.setPadding(lp, tp, rp, bp);
		}
	}
	
	public static void setFontFamily(Context ctx, int fontFamilyThemeId, TextView... vw){
		// The family name comes from a string theme attribute.
		String fontFamilyName = UiHelper.getThemeString(ctx, fontFamilyThemeId);
		for(TextView t : vw) {
			Typeface oldTf = t.getTypeface();
			// The existing style, such as bold, is carried over to the new family, or NORMAL when
			// there is no typeface.
			Typeface font = Typeface.create(fontFamilyName, oldTf == null ? Typeface.NORMAL : oldTf.getStyle());		
			t.setTypeface(font);
		}
	}


	public static void putItemExtras(Intent intent, String key, Identifier source) {
		// Same keys as putItemToBundle, so readItemFromBundle can read the intent's extras bundle.
		intent.putExtra(key + "_ID", source.getId());
		intent.putExtra(key + "_GROUP", source.getGroup());
		intent.putExtra(key + "_LABEL", source.getLabel());
	}

	public static TextView createColorSwatch(Context ctx, Color2 bkcolor) {
		TextView tv = createLabel(ctx, null);
		// A null colour falls back to Color2.BLACK's RGB value.
		tv.setBackgroundColor(bkcolor == null ? Color2.BLACK.toRgb() : bkcolor.getArgb());
		return tv;
	}

	public static CheckBox createCheckBox(Context ctx, String text, boolean checked) {
		CheckBox tw = new CheckBox(ctx);
		tw.setText(text);
		tw.setChecked(checked);
		tw.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		float density = ctx.getResources().getDimension(2131099739);
		tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(2131100456));
		tw.setPadding((int) density, (int) density, (int) density, (int) density);
		return tw;
	}

	public static void tintDrawables(Context ctx, int attrColor, Drawable... drawables) {
		for (Drawable drawable : drawables) {
			// SRC_IN keeps each drawable's shape and replaces its colours. The theme colour is
			// resolved again for every drawable.
			drawable.setColorFilter(getThemeColor(ctx, attrColor), PorterDuff.Mode.SRC_IN);
		}
	}

	public static void tintCompoundDrawables(Context ctx, int attrColor, TextView... textViews) {
		int colorPassive = UiHelper.getThemeColor(ctx, attrColor);
		for (TextView labelVw : textViews) {

			Drawable[] drws = labelVw.getCompoundDrawables();
			for (Drawable d : drws) {
				if (d != null) {
					// Vector drawables are tinted with setTint. Other drawables get a SRC_IN
					// colour filter. Empty compound drawable slots are skipped.
					if (d instanceof VectorDrawable) {
						d.setTint(colorPassive);

					} else {
						d.setColorFilter(new PorterDuffColorFilter(colorPassive, PorterDuff.Mode.SRC_IN));
					}
				}
			}

		}
	}

	public static void tintImageViews(Context ctx, int attrColor, ImageView... drawables) {
		for(ImageView drawable : drawables) {
			drawable.setColorFilter(getThemeColor(ctx, attrColor), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The alert title is always "Error". The exception's message may be null.
	 */
	public static AlertDialog showException(Context ctx, Exception e) {
		e.printStackTrace();
		return showAlert(ctx, "Error", e.getMessage());
	}

	/**
	 * Horizontal bar with a weighted single-line search field and a "Search" label. The query goes
	 * to queryListener when the label is clicked or the keyboard's search action fires. With no
	 * listener both do nothing.
	 */
	public static class SearchBar extends LinearLayout{
		public EditText queryField = null;
		public QueryListener queryListener;

		private void onSearchClick(View vw){
			if (queryListener != null) queryListener.onQuery(getQuery());
		}

		/**
		 * Returning false leaves the editor action unconsumed, so the default IME handling still
		 * runs after the query is sent.
		 */
		private boolean onEditorAction(TextView v, int actionId, KeyEvent event){
			if(actionId == EditorInfo.IME_ACTION_SEARCH){
				if (queryListener != null) queryListener.onQuery(getQuery());
			}
			return false;
		}

		public interface QueryListener {
			void onQuery(String query);
		}

		public SearchBar(Context ctx) {
			super(ctx);

			this.setOrientation(HORIZONTAL);
			UiHelper.setPadding(getContext(), 16,8,16,8,this);
			this.setBackgroundResource(2131165592);

			queryField = createEditText(getContext(), "");
			queryField.setLines(1);
			setTextSizeRes(getContext(), 2131100455, queryField);
			queryField.setInputType(InputType.TYPE_CLASS_TEXT);
			// The search IME action is what onEditorAction listens for.
			queryField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			queryField.setOnEditorActionListener((v,actionId,event)->onEditorAction(v,actionId,event));

			TextView queryBtn = createClickableLabel(getContext(), 2131165341, "Search", (v)->onSearchClick(v));

			LinearLayout queryVw = UiHelper.createVerticalRow(getContext(),queryField);
			UiHelper.setPadding(getContext(),0,0,16,0,queryVw);
			this.addView(queryVw, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
			this.addView(queryBtn, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		}

		public String getQuery() {
			return queryField.getText() == null ? null : queryField.getText().toString();
		}

		public void setListener(QueryListener listener) {
			this.queryListener = listener;
		}

	}

	/**
	 * Horizontal, centred row of icon, label and text buttons, all tinted with the iconTint
	 * attribute. border only chooses whether the bar background is filled.
	 */
	public static class ButtonBar extends LinearLayout {

		public int iconTint = R.attr.colorIconTint;

		public ButtonBar(Context context, boolean border) {
			super(context);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER);
			if (border) {
				setBackgroundColors(context, R.attr.colorBarBackground, this);
			}
		}

		public void setFilter(int filterAttr) {
			// Applies to buttons added after the call. Buttons already added keep their colours.
			iconTint = filterAttr;
		}

		public ImageButton addIconButton(int iconResId,boolean selected, View.OnClickListener listener) {
			ImageButton btn = createIconButtonWithListener(getContext(),iconResId, listener);
			// 0 clears the background, so only selected buttons show the highlight drawable.
			btn.setBackgroundResource(selected ? 2131165595 : 0);
			tintImageViews(getContext(), iconTint, btn);
			UiHelper.setPadding(getContext(), 8,8,8,8,btn);
			this.addView(btn);
			return btn;
		}

		public void addDivider(){
			this.addDividerView(true, 0);
		}

		public void addDividerView(boolean labelSpacing, int margin) {
			// With labelSpacing the divider shows "|"; otherwise it is an empty spacer label.
			// margin is applied in dp as left and right padding.
			TextView label = createStyledLabel(getContext(), labelSpacing?"|":null, 2131100454, iconTint, 8);
			UiHelper.setPadding(getContext(), margin, 8, margin, 8, label);
			label.setGravity(Gravity.CENTER_VERTICAL);
			this.addView(label);
		}

		public TextView addLabelButton(int iconResId, String text, boolean selected, View.OnClickListener listener) {
			TextView btn = createSelectableText(getContext(),iconResId, text, listener);
			btn.setBackgroundResource(selected ? 2131165595 : 0);
			setTextColorRes(getContext(), iconTint, btn);
			setTextSizeRes(getContext(), 2131100454, btn);
			UiHelper.setPadding(getContext(), 8,8,8,8,btn);
			Drawable[] drws = btn.getCompoundDrawables();
			for(Drawable d : drws){
				if(d !=null){
					// The compound drawables get a colour filter with the same attribute as the
					// text, so icon and text match.
					UiHelper.tintDrawables(getContext(), iconTint, d);
				}
			}
			this.addView(btn);
			return btn;
		}
		
		public TextView addTextButton(String text, boolean selected, OnClickListener listener) {
			// iconTint serves as the text colour attribute here. The 8dp padding below replaces
			// all four sides set so far.
			TextView label = createStyledLabel(getContext(), text, 2131100454, iconTint, 8);
			UiHelper.setPadding(getContext(), 8, 8, 8, 8, label);
			label.setBackgroundResource(selected ? 2131165595 : 0);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setOnClickListener(listener);
			this.addView(label);
			return label;
		}
	}

	/**
	 * Public entry point with the same behaviour as applyRangePreset, which it calls unchanged.
	 */
	public static void applyPreset(Date ts0, Date ts1, TextView[] dateLabels, RangeSeekBar rs, TextView selectMinVw,
			DataType type2, TextView selectTVw, OnRangeSeekBarChangeListener rsbListener, View view) {
		applyRangePreset(ts0, ts1, dateLabels, rs,  selectMinVw, 
				type2, selectTVw, rsbListener, view);
	}


	/**
	 * Receives one value for single choices, every checked value in index order for multi-choice
	 * (possibly none), or one Date from showDatePicker.
	 */
	public interface SelectionCallback {
		void onSelected(Object[] item);
	}
}
