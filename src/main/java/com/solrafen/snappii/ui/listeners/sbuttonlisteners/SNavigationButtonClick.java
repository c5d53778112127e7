/*
 * Handles a navigation button click by working out which configured control to open and then doing
 * one of three things: scrolling the current form to that control, saving the current form and
 * pushing a new one, or pushing a new form directly. execute first passes the button's referenced
 * id through getControlIdToOpen, which swaps advanced and PDF form controls for their parent. The
 * two findControlParent overloads perform a depth-first parent search: the String overload walks
 * the config's top-level tabs, and the recursive overload descends through child controls and,
 * when asked, through page rows and list details.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SNavigationButtonClick implements Executor {
    private static final String TAG = SNavigationButtonClick.class.getSimpleName();

    private NavigationButton navigationButton;
    private FormView parentFormView;
    private Context context;

    public SNavigationButtonClick(Context context, NavigationButton navigationButton, FormView parentFormView) {
        this.context = context;
        this.navigationButton = navigationButton;
        this.parentFormView = parentFormView;
    }

    @Override
    public void execute() {
        Config config = SnappiiApplication.getConfig();

        String requestedControlId = navigationButton.getReferControlId();
        // Returns "" when the requested id is not in the config, which ends execute at the next
        // check.
        String controlIdToOpen = getControlIdToOpen(requestedControlId);
        //if we don't have anything to execute
        if (StringUtils.isEmpty(controlIdToOpen)) {
            return;
        }

        SnappiiButton controlToOpen = config.getControlById(controlIdToOpen);
        if (controlToOpen == null) {
            Toast.makeText(context, "Control not found", Toast.LENGTH_LONG).show();
        } else {

            // True only when the id was not swapped for a parent and the target has no children,
            // pages or container flag, meaning it is a plain field that can be scrolled to rather
            // than opened.
            boolean shouldFindControlParent = false;
            // if we navigate to original requested control
            if (controlIdToOpen.equals(requestedControlId) &&
                    //and requested control is not container
                    !isContainer(controlToOpen)) {
                //we should scroll to the parent of the requested control
                shouldFindControlParent = true;
            }
            if (shouldFindControlParent) {
                // Passes true so pages and list details are searched as well, letting fields that
                // sit on form pages be found.
                String controlParentId = findControlParent(controlIdToOpen, true);
                // Scrolls only when the field's parent is the form already shown. For example,
                // field X inside form F scrolls if F is displayed, but if form G is displayed
                // nothing happens at all and no form is pushed.
                if (parentFormView != null && parentFormView.getControlId().equals(controlParentId)) {
                    parentFormView.navigateToControl(controlIdToOpen);
                }
            } else if (!controlToOpen.getPages().isEmpty() && parentFormView != null) {
                // Inside a form, the new form is pushed from the save callback, so the push
                // happens only after the current form's data has been saved.
                parentFormView.saveFormData(new Executor() {
                    @Override
                    public void execute() {
                        // A UniversalFormControl form has its fields and stored values cleared
                        // before it is left.
                        if (parentFormView.getControl() instanceof UniversalFormControl) {
                            parentFormView.formClear(false);
                            parentFormView.getValue().getValues().clear();
                        }

                        SFormValue formValue = new SFormValue(controlIdToOpen);
                        DatasourceItem datasourceItem = DatasourceItem.createEmpty();
                        formValue.setDatasourceItem(datasourceItem);

                        FormManager formManager = SnappiiApplication.getFormManager();
                        formManager.pushForm(formValue, FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
                    }
                }, false);
            } else {
                // Reached when the target has no pages or there is no parent form view, so nothing
                // is saved. A target without pages is keyed by the navigation button's own id, and
                // the target is attached to the button through setControl below.
                SFormValue formValue;
                if (!controlToOpen.getPages().isEmpty()) {
                    formValue = new SFormValue(controlIdToOpen);
                } else {
                    formValue = new SFormValue(navigationButton.getControlId());
                }
                DatasourceItem datasourceItem = DatasourceItem.createEmpty();
                formValue.setDatasourceItem(datasourceItem);

                navigationButton.setControl(controlToOpen);
                SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
            }
        }
    }

    /**
     * A FormInput is never a container. Any other control counts as one if its controls list is
     * non-null (even when empty), its container flag is set, or it has at least one page.
     */
    private boolean isContainer(SnappiiButton control) {
        List<List<SnappiiButton>> pages = control.getPages();
        return !(control instanceof FormInput) && (
                control.getControls() != null ||
                        control.isControlContainer() ||
                        (pages != null && !pages.isEmpty()));
    }

    /**
     * Returns the id of the direct parent of controlId inside parentControl's subtree, or null.
     * The search is depth-first in list order, so the first match wins. If a control has no
     * children and searchInInnerControls is set, an AdvancedControl is replaced by its list
     * detail, and the page rows are flattened into one list. In that case the id returned is the
     * list detail's id, not the advanced control's id.
     */
    private String findControlParent(SnappiiButton parentControl, String controlId, boolean searchInInnerControls) {
        List<SnappiiButton> controls = parentControl.getControls();
        if ((controls == null || controls.isEmpty()) && searchInInnerControls) {
            if (parentControl instanceof AdvancedControl) {
                if (((AdvancedControl) parentControl).getListDetail() != null) {
                    parentControl = ((AdvancedControl) parentControl).getListDetail();
                }
            }
            if (!parentControl.getPages().isEmpty()) {
                controls = new ArrayList<SnappiiButton>();
                for (List<SnappiiButton> rowList : parentControl.getPages()) {
                    controls.addAll(rowList);
                }
            }
        }
        if (controls != null && !controls.isEmpty()) {
            for (SnappiiButton control : controls) {
                // A direct child is checked before recursing into it, so a direct match at this
                // level beats any deeper one inside the same child.
                if (control.getControlId().equals(controlId)) {
                    return parentControl.getControlId();
                }

                String controlParentId = findControlParent(control, controlId, searchInInnerControls);
                if (controlParentId != null) {
                    return controlParentId;
                }
            }
        }

        return null;
    }

    /**
     * Returns the requested id for ordinary controls. Advanced and PDF form controls resolve to
     * their parent, falling back to themselves when no parent is found. An unknown id is logged
     * and yields "".
     */
    private String getControlIdToOpen(String requestedControlId) {
        Config config = SnappiiApplication.getConfig();

        SnappiiButton controlById = config.getControlById(requestedControlId);
        if (controlById == null) {
            Log.e(TAG, "Trying navigate to control with id " + requestedControlId + ". Control is not found in config");
        } else if (controlById instanceof AdvancedControl || PdfFormControl.isPdfFormControl(controlById)) {
            // advanced and PDF form controls are opened through their parent control, if there is one
            String parentId = findControlParent(requestedControlId, false);
            return parentId != null ? parentId : requestedControlId;
        } else {
            return requestedControlId;
        }

        return "";
    }

    /**
     * Tries each top-level tab in order and returns the first parent found. An id that is itself a
     * tab has no parent and returns null.
     */
    private String findControlParent(String controlId, boolean searchInInnerControls) {
        Config config = SnappiiApplication.getConfig();

        List<SnappiiButton> mainControls = config.getTabs();
        for (SnappiiButton control : mainControls) {
            String controlParentId = findControlParent(control, controlId, searchInInnerControls);
            if (controlParentId != null) {
                return controlParentId;
            }
        }

        return null;
    }
}
