/*
 * Shows parameter sets as a scrollable vertical header area of set headers and parameter editors,
 * with a centered content area below for extra views. populate rebuilds the header area and
 * remembers its arguments, so refresh can redo it with the same sets and listener.
 * ParameterDialogBuilder puts a panel in an AlertDialog whose confirm button closes and calls back
 * only when the bound values are complete and no visible field shows an error. The static
 * factories build such dialogs, and ParameterPopupWindow shows a populated panel in a focusable
 * popup.
 */
package org.drarivan.app.components.parameter;

import app.params.Parameter;
import app.params.ParameterListener;
import app.params.ParameterSet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;

public class ParameterPanel extends ScrollView {

    public LinearLayout headerLayout;
    public LinearLayout contentLayout;

    public void addViews(View... views) {
        // The padding is set again on each call, not added up, so calling addViews several times
        // gives the same padding.
        UiHelper.setPadding(getContext(), 16, 16, 16, 0, contentLayout);
        for (View view : views) {
            LinearLayout lrow = UiHelper.createVerticalRow(getContext(), view);
            UiHelper.setPadding(getContext(), 4, 0, 4, 0, lrow);

            // -2 is WRAP_CONTENT for both width and height.
            contentLayout.addView(lrow, -2, -2);
        }
    }

    /**
     * populate stores these and refresh reuses them; before the first populate they are null and
     * refresh does nothing.
     */
    private ParameterSet[] parameterGroups;
    private ParameterListener dataSource;

    public void refresh() {
        if (parameterGroups != null) {
            populate(parameterGroups, dataSource);
        }
    }

    public void populate(ParameterSet[] paramsets, ParameterListener dataSource) {
        this.parameterGroups = paramsets;
        this.dataSource = dataSource;
        // The header is cleared before it is filled, so repeated populate or refresh calls do not
        // duplicate views.
        if (headerLayout.getChildCount() != 0) {
            headerLayout.removeAllViews();
        }
        // A hidden, empty edit text goes first in the header; GONE means it takes no space.
        View spacer = UiHelper.createEditText(getContext(), "");
        headerLayout.addView(spacer);
        spacer.setVisibility(GONE);

        for (ParameterSet paramset : paramsets) {
            paramset.getIdentifier().getLabel();
            // A set with an empty parameter map gets no header at all.
            if (paramset.getParameterMap().isEmpty()) continue;
            View setView = ParameterFactory.createSetView(context, paramset, false);

            setView.setBackgroundResource(R.drawable.parameter_set_background);
            UiHelper.setHorizontalPadding(context, 6f, setView);
            headerLayout.addView(setView);
            boolean noParams = true;
            for (Parameter parameter : paramset.getParameters()) {
                String lbl = parameter.getIdentifier().getLabel();
                // When reverseHeaderOrder is true, as in the dialog and popup, parameters whose
                // label is null, blank or equal to the default label are skipped.
                if (reverseHeaderOrder && (lbl == null || lbl.trim().isEmpty() || lbl.equals(parameter.getIdentifier().getDefaultLabel()))) {
                    continue;
                }
                noParams = false;
                View labels = ParameterFactory.createParameterView(context, parameter, dataSource);
                labels.setBackgroundResource(R.drawable.parameter_single_background);
                UiHelper.setHorizontalPadding(context, 6f, labels);
                headerLayout.addView(labels);
            }
            // If every parameter of a set was skipped, its header is removed again, so no empty
            // set header is left.
            if (noParams) {
                headerLayout.removeView(setView);
            }
        }
    }

    private Context context;
    private boolean reverseHeaderOrder;

    public ParameterPanel(Context context, boolean reverseHeaderOrder) {
        super(context);
        this.reverseHeaderOrder = reverseHeaderOrder;
        headerLayout = UiHelper.createVerticalRow(context);
        contentLayout = UiHelper.createHorizontalRow(context, false);
        LinearLayout vroot = UiHelper.createVerticalRow(context, headerLayout, contentLayout);
        addView(vroot);
        contentLayout.setGravity(Gravity.CENTER);
        this.context = context;

    }

    public static class ParameterDialogBuilder {
        /**
         * When false, a valid confirm still runs the callback but leaves the dialog open.
         */
        public boolean dismissOnConfirm = true;
        public ParameterPanel panel;
        public AlertDialog dialog;
        public View.OnClickListener negativeClickListener = null;
        /**
         * Confirm only acts once values are bound, none are missing and no field shows a rejected
         * value. Otherwise the dialog stays open. Dismissal comes before the callback.
         */
        private void onConfirmClicked(View view) {
            try {
        if (values != null && values.getMissingValues().isEmpty() && !showsError(panel)) {
            if (dismissOnConfirm) {
                dialog.dismiss();
            }
            if (confirmCallback != null && values != null) {
                confirmCallback.onConfirm();
            }
        }
            } catch (Exception e) {
        // An exception from the checks or the callback is printed, and the dialog stays as it was.
        e.printStackTrace();
            }
        }

        private ParameterFactory.ParameterValues values;
        private ParameterDialogCallback confirmCallback;

        /**
         * Searches depth first; a view that is not VISIBLE is skipped with all its children, so
         * errors in hidden fields never block confirm.
         */
        private static boolean showsError(View view) {
            if (view.getVisibility() != View.VISIBLE) return false;
            if (view instanceof TextView && ((TextView) view).getError() != null) return true;
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
                if (showsError(((ViewGroup) view).getChildAt(i))) return true;
            return false;
        }

        public void bind(ParameterSet[] paramsets, ParameterListener listener, ParameterDialogCallback confirmCallback) {
            // Each bind makes a new ParameterValues around the listener, and the panel reports to
            // that wrapper, which lets confirm check for missing values.
            this.values = new ParameterFactory.ParameterValues(listener);
            if (panel != null) {
                panel.populate(paramsets, values);
            }
            this.confirmCallback = confirmCallback;
        }

        public ParameterDialogBuilder(Context context, String title, String confirmName, String cancelName) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            try {
        // Passing true makes the panel skip parameters that have no label of their own.
        panel = new ParameterPanel(builder.getContext(), true);
        builder.setView(panel);
        // The listener stays null here; the real one is attached in onShow, replacing the button's
        // default behavior so an invalid confirm does not close the dialog.
        builder.setPositiveButton(confirmName, null);
// The second null could be a listener for onPress.
        if (cancelName != null) {
            builder.setNegativeButton(cancelName, null);
        }
        TextView titleView = UiHelper.createLabel(context, title);
        UiHelper.setTextSizeRes(context, R.dimen.text_sz_H1, titleView);
        UiHelper.setHorizontalPadding(context, 6f, titleView);
        UiHelper.setVerticalPaddingDp(context, 18f, titleView);

        builder.setCustomTitle(titleView);
        dialog = builder.create();
        final View.OnClickListener confirmListener = (view) -> onConfirmClicked(view);
// The dialog buttons are only available once the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(confirmListener);
            if (negativeClickListener != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeClickListener);
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            } catch (Exception e) {
        e.printStackTrace();
        dialog = builder.create();
            }
        }

    }

    /**
     * A null cancel name means the dialog has no negative button.
     */
    public static AlertDialog createDialogWithoutSubtitle(Context context, String title, String confirmName, ParameterSet[] paramsets, ParameterListener listener, ParameterDialogCallback confirmCallback) {
        return createDialog(context, title, confirmName, null, paramsets, listener, confirmCallback);
    }

    public static AlertDialog createOkDialog(Context context, String title, ParameterSet[] paramsets, ParameterListener listener, ParameterDialogCallback confirmCallback) {
        return createDialogWithoutSubtitle(context, title, "Ok", paramsets, listener, confirmCallback);
    }

    public static AlertDialog createDialog(Context context, String title, String confirmName, String cancelName, ParameterSet[] paramsets, ParameterListener listener, ParameterDialogCallback confirmCallback) {
        ParameterDialogBuilder builder = new ParameterDialogBuilder(context, title, confirmName, cancelName);
        // Callers get only the dialog, so dismissOnConfirm and negativeClickListener keep their
        // defaults.
        builder.bind(paramsets, listener, confirmCallback);
        AlertDialog dialog = builder.dialog;
        return dialog;
    }

    public interface ParameterDialogCallback {
        void onConfirm();
    }
    public static class ParameterPopupWindow extends PopupWindow {
        public ParameterPopupWindow(ParameterSet[] paramsets, View popupAnchor, ParameterListener dataSource) {
            super(popupAnchor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ParameterPanel optionsPanel = new ParameterPanel(popupAnchor.getContext(), true);
            ColorDrawable bgBackground = new ColorDrawable(UiHelper.getThemeColor(popupAnchor.getContext(), R.attr.colorDisabled));
            optionsPanel.populate(paramsets, dataSource);
            // The header area is at least 320 dp wide, converted to pixels for the current
            // display.
            optionsPanel.headerLayout.setMinimumWidth(UiHelper.dpToPx(popupAnchor.getContext(), 320f));
    // A focusable popup that accepts outside touches closes when the user taps outside it.
    setFocusable(true);
    setOutsideTouchable(true);
    setBackgroundDrawable(
        bgBackground
    );
    setContentView(optionsPanel);
        }
    }



}
