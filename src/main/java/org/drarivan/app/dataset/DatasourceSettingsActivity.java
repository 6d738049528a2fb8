/*
 * Lets the user edit one datasource's attributes and enabled flag and store the result. onCreate
 * turns the ID and GROUP extras written by start into an Identifier, loads the datasource, builds
 * a parameter container from its attributes plus an enable switch, and fills the panel. The Save
 * button stores the datasource through saveDatasource and closes; Cancel just closes. The
 * datasource, parameterPanel and parameterValues fields are shared between onCreate and the click
 * handlers.
 */
package org.drarivan.app.dataset;

import app.datasource.xml.Datasource;

import app.model.Identifier;

import app.params.Parameter;
import app.params.ParameterContainer;
import app.params.ParameterListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import lib.drarivan.datastructure.datatype.DataTypes;

import org.drarivan.app.AppSettings;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.MainApplication;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.parameter.ParameterFactory;
import org.drarivan.app.components.parameter.ParameterPanel;

public class DatasourceSettingsActivity
        extends AppCompatActivity {

    private Datasource datasource;

    private ParameterPanel parameterPanel;

    private ParameterFactory.ParameterValues parameterValues;

    /**
     * Returns null unless both ID and GROUP are present, so a partial key never builds an
     * Identifier.
     */
    private static Identifier datasourceFromBundle(Bundle extraParams) {
        if (extraParams != null) {
            String id = extraParams.getString("ID");
            String group = extraParams.getString("GROUP");

            if (id != null && group != null) {
                return Identifier.of(id, group);
            }
        }

        return null;
    }

    public static void start(Activity context, Identifier key) {
        Intent intent = new Intent(context, DatasourceSettingsActivity.class);
        intent.putExtra("ID", key.getId());
        intent.putExtra("GROUP", key.getGroup());

        context.startActivity(intent);
    }

    /**
     * Stores the datasource, then asks the application to reload its data so other screens see the
     * change; if storing throws, the reload is skipped and an alert is shown instead.
     */
    private void saveDatasource() {
        try {
            if (datasource != null) {
                ContentEnvironment.getDatasourceStore().store(datasource);
            }

            ((MainApplication) getApplicationContext()).reloadData();
        } catch (Exception e) {
            e.printStackTrace();

            UiHelper.showAlert(this, "Error", "Unable to save datasource: " + e.getMessage());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setTheme(AppSettings.getThemeStyle(this, true));
            setContentView(R.layout.activity_datasource_settings);

            ViewGroup contentView = (ViewGroup) findViewById(R.id.layout_settings_content);
            contentView.addView(parameterPanel = new ParameterPanel(this, false));

            Identifier datasourceId = datasourceFromBundle(getIntent().getExtras());
            // When no datasource comes back, the panel stays empty and parameterValues stays null,
            // which makes Save do nothing.
            datasource = (Datasource) ContentEnvironment.getDatasourceStore().load(datasourceId);

            if (datasource != null) {
                // Each attribute becomes a parameter under the var prefix; the enable parameter
                // below uses the same prefix.
                ParameterContainer parameterContainer = ParameterFactory.createContainer(datasource.getAttributes(),
                                                                                             "var",
                                                                                             "Data Source Parameter");

                parameterContainer.addParameter("var:enabled", "Enable", DataTypes.bigDecimalType,
                                                datasource.isEnabled(),
                                                new ParameterListener() {
                                                    @Override
                                                    public void onValueChanged(Parameter parameter, Object oldValue, Object newValue) {
                                                        // Writes the new state into the loaded datasource at
                                                        // once; it is persisted only if Save later stores
                                                        // that object.
                                                        datasource.setEnabled(parameter.getBoolean());
                                                    }
                                                });

                // Passed to the panel in populate; the Save handler reads its error list before
                // storing.
                parameterValues = new ParameterFactory.ParameterValues(null);
                parameterPanel.populate(parameterContainer.getSets(), parameterValues);

                getSupportActionBar().setTitle("Settings");
                getSupportActionBar().setSubtitle(datasource.getIdentifier().getLabel());
            }

            // Up navigation is enabled even when loading failed, and onSupportNavigateUp treats it
            // as Back.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            View saveButton = findViewById(R.id.button_save);
            View cancelButton = findViewById(R.id.button_cancel);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save only when no parameter reports a problem
                    if (parameterValues != null && parameterValues.getErrors().isEmpty()) {
                        saveDatasource();
                        // Runs after saveDatasource returns, whether or not storing succeeded.
                        finish();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes without storing; changes already made to the datasource object in
                    // memory are not written out.
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            UiHelper.showAlert(this, "Error", e.getMessage());
        }
    }

}
