/*
 * Shows the editable settings as a parameter panel and reacts to changes, chiefly the switch
 * between internal and external content storage. Turning external storage on first requests
 * storage permission if it is missing. Once permission is granted, or when external storage is
 * turned off, the user is asked whether to copy the content directory to the new location. Nested
 * activities show a one-second splash, run a theme hook and return to MainActivity, and a static
 * language picker stores the chosen locale.
 */
package org.drarivan.app;

import app.params.Parameter;
import app.params.ParameterListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

import lib.drarivan.datastructure.datatype.LocaleType;
import lib.drarivan.datastructure.io.file.FileRepository;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.parameter.ParameterPanel;

/**
 * Activity for viewing and changing the application settings
 */
public class SettingsActivity extends AppCompatActivity implements ParameterListener {

	/**
	 * Shows a centred splash image over a gradient. After 1000 ms it runs the applyTheme hook and
	 * goes back to MainActivity; subclasses override the hook to change settings before the main
	 * screen is shown again.
	 */
	public static class RecreateAppActivity extends AppCompatActivity {
		private Handler handler;

		protected void applyTheme() { }

		@Override
		public void onBackPressed() {
			// CLEAR_TOP removes any activities above an existing MainActivity in the task instead
			// of stacking a new copy on top of them.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);

				setTheme(AppSettings.getThemeStyle(this, false));
				handler = new Handler();
				ImageView imgView = new ImageView(this);
				imgView.setImageResource(R.drawable.splash_screen);
				LinearLayout layout = UiHelper.createVerticalRow(this, imgView);
				layout.setGravity(Gravity.CENTER);
				layout.setBackgroundResource(R.drawable.background_gradient);

				setContentView(layout);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						applyTheme();
						onBackPressed();
					}
				}, 1000);

			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}

    public static class ThemeSwitchActivity extends RecreateAppActivity {
        @Override
        protected void applyTheme() {
            // Flips the stored dark-theme flag; MainActivity applies the theme style in its
            // onCreate.
            AppSettings.setDarkTheme(this,(!AppSettings.isDarkTheme()));
        }
    }

    private ParameterPanel settingsView;

	public static void showLanguagePicker(Context context, Locale[] installedLocales, UiHelper.SelectionCallback confirm) {
		try {
			// The array is sorted in place before display names are built, so names and values
			// stay in the same order in the dialog.
			LocaleType.sortLocales(installedLocales);
			String[] names = LocaleType.getLocaleDisplayNames(installedLocales);
			UiHelper.showLabeledChoiceDialog(context, "Language & Region", installedLocales, names, false, new UiHelper.SelectionCallback() {
				@Override
				public void onSelected(Object[] selectedValues) {
				    try {
                        // An empty selection changes nothing and skips the callback. Otherwise
                        // only the first selected locale is stored, and the config is written
                        // before confirm is called.
                        if(selectedValues.length == 0) return;

                        // Apply country preference
                        AppSettings.rssLocalePref.setValue(((Locale)selectedValues[0]));
                        ContentEnvironment.storeConfig();

                        // Notify of selection
                        confirm.onSelected(selectedValues);
                    } catch(Exception e) {
				        e.printStackTrace();
                    }
				}
			}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	public void saveThemeSetting() {
	    // Writes the current external-storage choice into its parameter, so the panel built
	    // afterwards starts from the stored value.
	    AppSettings.externalStoragePref.setValue(AppSettings.usesExternalStorage(this), false);
	}

	public void askCopyUserData(final Activity currentActivity, final boolean moveToExternal) {
	    try {

            UiHelper.showConfirmDialog(
                    currentActivity, "Copy user data to new storage?", "The existing files will be overwritten.",
                    "Yes", "No", false, new UiHelper.ConfirmCallback() {

                        @Override
                        public void onResult(boolean OK) {
                            try {
                                // The new storage choice is saved whatever the answer; only the
                                // copy depends on it. Moving to external copies the internal
                                // directory to the external one; moving back copies external to
                                // internal.
                                AppSettings.setUseExternalStorage(currentActivity, moveToExternal);
                                if (OK) {
                                    File external = ContentEnvironment.getContentDirectory(SettingsActivity.this, true);
                                    File internal = ContentEnvironment.getContentDirectory(SettingsActivity.this, false);
                                    FileRepository.copy(moveToExternal ? internal : external, !moveToExternal ? internal : external, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                UiHelper.showAlert(currentActivity, "Error", "Unable to copy files: " + e.getMessage());
                            }
                            // Runs after both success and failure, so the panel shows the saved
                            // storage choice before the restart notice appears.
                            settingsView.refresh();
                            UiHelper.showAlert(SettingsActivity.this, "Warning", "Changes only take effect after a restart.");
                        }
                    });

        } catch(Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onValueChanged(Parameter parameter, Object prevValue, Object value) {
		// Only the external-storage switch gets extra handling. Enabling it without permission
		// starts a request whose outcome arrives in onRequestPermissionsResult.
		if(parameter == AppSettings.externalStoragePref) {
			if((Boolean)value) {
				if(!MainActivity.hasStoragePermission(this)) {
					MainActivity.requestStoragePermissions(this);
				} else askCopyUserData(this, true);
			} else askCopyUserData(this, false);
		}

		// Ensure any new property values are saved to disk
		AppSettings.saveConfig(this);
	}

	@Override
	public void onBackPressed() {
		// Back restarts the main screen with CLEAR_TOP instead of just finishing this activity.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
            setTheme(AppSettings.getThemeStyle(this, true));
            saveThemeSetting();

            // Generate the preference view
            settingsView = new ParameterPanel(this, true);
            // The panel lists every parameter set in the config store and reports edits to this
            // activity through onValueChanged.
            settingsView.populate(AppSettings.configStore.getSets(), this);
            settingsView.setBackgroundColor(UiHelper.getThemeColor(this, R.attr.colorDarkContainer));

			setContentView(settingsView);

			getSupportActionBar().setTitle("Settings");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

		} catch (Exception e) {
			e.printStackTrace();
			UiHelper.showAlert(this, "Error", e.getMessage());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int result = MainActivity.checkPermissionResult(requestCode, grantResults);
		// Only a result of 1 continues to the copy prompt; 0 and -1 both switch the setting back
		// to internal storage and refresh the panel.
		if(result == 1) askCopyUserData(this, true);
		else {
			AppSettings.setUseExternalStorage(this, false);
			settingsView.refresh();
		}
	}
}
