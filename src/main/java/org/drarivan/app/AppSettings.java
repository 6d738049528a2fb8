/*
 * Declares the app's user-editable settings as typed parameters in one shared container, grouped
 * under general, news reader, chart and data headings. It also offers static helpers over an
 * Android SharedPreferences file for values kept outside that container. Static fields and blocks
 * run once, in textual order, when the class loads, so each listener is attached right after the
 * parameter it watches is created. The read helpers turn stored parameter values into theme
 * styles, chart themes, colours, menu ids and a locale, and saveConfig persists the container
 * through ContentEnvironment.
 */
package org.drarivan.app;

import app.params.Parameter;
import app.params.ParameterContainer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.datasource.xml.Datasource;
import app.chart4.ChartTheme;
import app.style.Color2;
import app.style.Font;

import lib.drarivan.datastructure.datatype.DataTypes;
import lib.drarivan.datastructure.datatype.StringType;
import lib.drarivan.datastructure.datatype.finance.CurrencyType;

import org.drarivan.app.components.QuoteText;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.chart.ChartRenderer;

public final class AppSettings
{
  /**
   * Shared by every parameter below; saveConfig persists it, and a group name is registered on it
   * with setParameterName before each group's parameters.
   */
  public static ParameterContainer configStore = new ParameterContainer("config");

  private static String generalTitle = configStore.setParameterName("GENERAL", "General Settings");


  /**
   * Index 0 is the light theme and index 1 the dark one; isDarkTheme, createChartTheme and
   * getThemeStyle compare the stored text with these entries, ignoring case.
   */
  private static String[] themeNames = new String[] {"White", "Black"};
  /**
   * Order matters: getDefaultMenuId maps index 0, 1 and 2 to the watch list, bookmarks and
   * portfolio sections, and index 0 is also the default.
   */
  private static String[] menuNames = new String[] {"Markets", "News", "Portfolio"};

  public static Parameter currencyPref = configStore.addParameter("GENERAL:CURRENCY", "Default Fiat Currency", DataTypes.currencyType, CurrencyType.getDefaultCode(), CurrencyType.getCodes());
  public static Parameter defaultMenuPref = configStore.addParameter("GENERAL:DEFAULT_MENU", "Default Home Screen", DataTypes.textType, menuNames[0], menuNames);
  private static Parameter themePref = configStore.addParameter("GENERAL:THEME", "Theme", DataTypes.textType, themeNames[0], themeNames);

  /**
   * Must stay below the currencyPref declaration, because static initializers run in textual order
   * and moving this block up would find currencyPref still null.
   */
  static
  {
    // Codes of at least three characters become the data source default; anything else restores the previous value.
    currencyPref.addListener((p, v1, v2) ->
      {
      try
      {
        // For example "EUR" is taken, while "" or "EU" puts v1 back.
        if (!StringType.isBlank((String)v2) && ((String)v2).length() >= 3)
          Datasource.defaultCurrency = (String)v2;
        else currencyPref.setValue((String)v1, false);
      }
      catch(Exception ex)
      {
        // A failure is only printed and is not passed on to whoever changed the value.
        ex.printStackTrace();
      }
     });
  }

  private static String newsReaderTitle = configStore.setParameterName("RSS", "News Reader");

  public static Parameter rssDescriptionPref = configStore.addParameter("RSS:DSC", "Display Description", DataTypes.bigDecimalType, Boolean.FALSE);
  public static Parameter rssImagePref = configStore.addParameter("RSS:IMG", "Display Title Image", DataTypes.bigDecimalType, Boolean.TRUE);
  public static Parameter rssLocalePref = configStore.addParameter("RSS:LOCALE", "", DataTypes.localeType, Locale.US);

  private static Font smallFont = new Font("sans-serif", "Normal", 9.0f);
  private static Font normalFont = new Font("sans-serif", "Normal", 10.0f);
  private static Font largeFont = new Font("sans-serif", "Normal", 11.5f);


  private static String chartTitle = configStore.setParameterName("Chart", "Chart Properties");

  public static Parameter smallFontSizePref = configStore.addParameter("Chart:Font-S", "Small Font Size", DataTypes.fontType, smallFont);
  public static Parameter normalFontSizePref = configStore.addParameter("Chart:Font-N", "Normal Font Size", DataTypes.fontType, normalFont);
  public static Parameter largeFontSizePref = configStore.addParameter("Chart:Font-L", "Large Font Size", DataTypes.fontType, largeFont);

  public static Parameter drawColorPref = configStore.addParameter("Chart:Color-Draw", "Draw Color", DataTypes.colorType, Color2.fromHex("#CC646496"));
  public static Parameter upColorPref = configStore.addParameter("Chart:Color-Up", "Up Color", DataTypes.colorType, Color2.fromHex("#00FF00"));
  public static Parameter downColorPref = configStore.addParameter("Chart:Color-Down", "Down Color", DataTypes.colorType, Color2.fromHex("#FF0000"));

  /**
   * Only while this flag is on do getUpColor and getDownColor use the stored colours instead of
   * the theme's attributes.
   */
  public static Parameter globalColorPref = configStore.addParameter("Chart:Global-Color-Use", "Use Colors Globally", DataTypes.bigDecimalType, Boolean.FALSE);

  private static String dataTitle = configStore.setParameterName("DATA", "Data Management");

  /**
   * Mirrors the USE_EXTERNAL_STORAGE SharedPreferences flag; setUseExternalStorage writes both,
   * but usesExternalStorage reads only the SharedPreferences copy.
   */
  public static Parameter externalStoragePref = configStore.addParameter("DATA:STORAGE", "Switch to External Storage", DataTypes.bigDecimalType, Boolean.FALSE);

  /**
   * Outside hosts pointed at another base URL ("host=base, *=base", see UrlFetcher.mapUrl), e.g. a local stand-in
   * server; empty keeps the real hosts.
   */
  public static Parameter hostsPref = configStore.addParameter("DATA:HOSTS", "Outside Hosts", DataTypes.textType, "");

  static
  {
    // Each change hands the new text to UrlFetcher.setHostMapping, so the mapping follows the
    // parameter as soon as it changes.
    hostsPref.addListener((p, v1, v2) -> app.template.UrlFetcher.setHostMapping((String)v2));
  }


  public static boolean isDarkTheme()
  {
    // A null theme yields false, because equalsIgnoreCase returns false for null.
    return themeNames[1].equalsIgnoreCase(themePref.getStringOrNull());
  }


  public static int getDownColor(Context ctx)
  {
    try
    {
      // With the flag on and a colour stored, the stored colour's int is returned; with the flag
      // off or the value empty, the theme's down_color attribute is resolved through ctx.
      return globalColorPref.getBoolean() && !downColorPref.isEmptyValue() ? ((Color2)downColorPref.getValue()).toInt() : QuoteText.resolveColor(ctx, R.attr.down_color);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    // Reached only after an exception; 0 is a fully transparent colour in Android's packed ARGB
    // ints.
    return 0;
  }


  public static int getUpColor(Context ctx)
  {
    try
    {
      // Follows the same rule as getDownColor, using upColorPref and the up_color attribute.
      return globalColorPref.getBoolean() && !upColorPref.isEmptyValue() ? ((Color2)upColorPref.getValue()).toInt() : QuoteText.resolveColor(ctx, R.attr.up_color);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    return 0;
  }


  public static ChartTheme createChartTheme(Context ctx)
  {
    // Only "White", in any case, gives the light theme; null or any other text gives the dark one.
    if (themeNames[0].equalsIgnoreCase(themePref.getStringOrNull()))
      return new ChartRenderer.LightChartTheme(ctx);
    else
      return new ChartRenderer.DarkChartTheme(ctx);
  }
  

  public static SharedPreferences getPrefs(Context ctx)
  {
    // Every key helper below shares this one private file, so a value put under a name can be read
    // back by the matching get method.
    return ctx.getSharedPreferences("GLOBAL_SETTINGS", ctx.MODE_PRIVATE);
  }


  public static long getLong(Context ctx, String name, long def)
  {
    // Keys are trimmed and upper-cased, so " abc " and "ABC" address the same entry; a null name
    // throws NullPointerException.
    return getPrefs(ctx).getLong(name.trim().toUpperCase(), def);
  }

  public static void putLong(Context ctx, String name, long v)
  {
    SharedPreferences.Editor edit = getPrefs(ctx).edit();
    edit.putLong(name.trim().toUpperCase(), v);
    // commit writes to storage before it returns.
    edit.commit();
  }




  public static String getString(Context ctx, String name, String def)
  {
    return getPrefs(ctx).getString(name.trim().toUpperCase(), def);
  }

  public static void putString(Context ctx, String name, String v)
  {
    SharedPreferences.Editor edit = getPrefs(ctx).edit();
    edit.putString(name.trim().toUpperCase(), v);
    edit.commit();
  }



  public static String[] getStringSet(Context ctx, String name, String... def)
  {
    // Passing null as the default lets the method tell a missing key from a stored set.
    Set<String> res = getPrefs(ctx).getStringSet(name.trim().toUpperCase(), null);

    // The returned array follows the stored set's iteration order, not the order given to
    // putStringSet.
    if(res != null) def = res.toArray(new String[res.size()]);

    return def;
  }

  public static void putStringSet(Context ctx, String name, String... v)
  {
    SharedPreferences.Editor edit = getPrefs(ctx).edit();
    // Duplicates collapse, so putStringSet(ctx, "k", "a", "a") stores one element.
    edit.putStringSet(name.trim().toUpperCase(), new HashSet<>(Arrays.asList(v)));
    edit.commit();
  }


  public static boolean getBoolean(Context ctx, String name, boolean def)
  {
    return getPrefs(ctx).getBoolean(name.trim().toUpperCase(), def);
  }

  public static void putBoolean(Context ctx, String name, boolean v)
  {
    SharedPreferences.Editor edit = getPrefs(ctx).edit();
    edit.putBoolean(name.trim().toUpperCase(), v);
    edit.commit();
  }

  // Doubles are stored as strings.
  public static double getDouble(Context ctx, String name, double def)
  {
    String v = getPrefs(ctx).getString(name.trim().toUpperCase(), null);

    // For example, a stored "2.5" returns 2.5, a missing or blank entry returns def, and text that
    // is not a number throws NumberFormatException.
    if(!StringType.isBlank(v))
      def = Double.parseDouble(v);

    return def;
  }

  public static void putDouble(Context ctx, String name, double v)
  {
    SharedPreferences.Editor edit = getPrefs(ctx).edit();
    edit.putString(name.trim().toUpperCase(), Double.toString(v));
    edit.commit();
  }



  public static int getThemeStyle(Context ctx, boolean transparentDialogs)
  {
    // "White" selects AppTheme1; every other value, null included, selects AppTheme2, so the last
    // two branches return the same styles.
    if (themeNames[0].equalsIgnoreCase(themePref.getStringOrNull()))
    {
      return transparentDialogs ? R.style.Theme_AppTheme1_TransDialog : R.style.Theme_AppTheme1;
    }
    else if (themeNames[1].equalsIgnoreCase(themePref.getStringOrNull()))
    {
      return transparentDialogs ? R.style.Theme_AppTheme2_TransDialog : R.style.Theme_AppTheme2;
    }
    else
    {
      return transparentDialogs ? R.style.Theme_AppTheme2_TransDialog : R.style.Theme_AppTheme2;
    }
  }




  public static int getDefaultMenuId(Context ctx)
  {
    // "News" opens the bookmarks section; unknown or null text falls back to the watch list, as
    // "Markets" does.
    if(menuNames[0].equalsIgnoreCase(defaultMenuPref.getStringOrNull()))
      return R.id.section_watch_list;
    else if(menuNames[1].equalsIgnoreCase(defaultMenuPref.getStringOrNull()))
      return R.id.section_bookmarks;
    else if(menuNames[2].equalsIgnoreCase(defaultMenuPref.getStringOrNull()))
      return R.id.section_portfolio;
    else
      return R.id.section_watch_list;
  }



  public static void saveConfig(Context ctx)
  {
    try
    {
      // A failure is shown to the user in an alert with the exception message instead of being
      // thrown.
      ContentEnvironment.storeConfig();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();

      UiHelper.showAlert(ctx, "Error", "Unable to save config file: " + ex.getMessage());
    }
  }



  public static Locale getLocale()
  {
    return (Locale)rssLocalePref.getValue();
  }


  public static void setUseExternalStorage(Context ctx, boolean externalStorage)
  {
    putBoolean(ctx, "USE_EXTERNAL_STORAGE", externalStorage);

    // The SharedPreferences flag is written first and then copied into externalStoragePref, so
    // both hold the same value.
    externalStoragePref.setValue(externalStorage, false);
  }

  public static boolean usesExternalStorage(Context ctx)
  {
    return getBoolean(ctx, "USE_EXTERNAL_STORAGE", false);
  }


  public static void setDarkTheme(Context ctx, boolean dark)
  {
    // Stores the theme by name and then persists the whole container at once.
    themePref.setValue(dark ? themeNames[1] : themeNames[0]);

    AppSettings.saveConfig(ctx);
  }
}
