/*
 * Turns a clicked button view into an Executor that performs that button's action. Callers first
 * set the shared state through the chained setters: the button list, form value, requestor and
 * parent view. They then call getListener, which looks up the button's configuration by control id
 * and picks a listener from the first matching type check. Many branches read fields of the form
 * value's current data-source item to override configured defaults such as phone numbers, email
 * addresses or URLs. Controls that match no specific check fall through to SFormButtonClick, which
 * opens a new form.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AddToContactsButton;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CallButton;
import com.solrafen.snappii.config.controls.ClearButton;
import com.solrafen.snappii.config.controls.EmailButton;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ResetButton;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.SendSMSButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.STrackingButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.SAdvancedListView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SButtonActionFactory {

    /**
     * Buttons of the current screen, handed to the share, calculate, select and multiple-choice
     * listeners; a ShareButton click throws InvalidParameterException while this is null.
     */
    private List<SnappiiButton> buttons;
    /**
     * Form value shared with most listeners. The contact, email, PDF, call and SMS branches call
     * getDatasourceItem on it without a null check, so it must be set before those buttons are
     * clicked; only the final fallback handles null.
     */
    private SFormValue formValue;
    private NewSnappiiRequestor requestor;
    /**
     * Parent view handed to form-related listeners; whether it is an SAdvancedListView, FormView
     * or InvalidateListener changes which objects the listeners receive.
     */
    private View parentView;

    /**
     * Logs a "ClickedTabNative" activity for the control on every call, then resolves its
     * configuration. The branch order is significant: the first match wins, so an invisible-mode
     * UniversalFormControl never reaches the server-filter or generic form branches. The button
     * must also be a View, because its context is taken through a cast.
     */
    public Executor getListener(SView button) {
        UserActivitySender.sendActivity("ClickedTabNative", button.getControlId());
        SnappiiButton controlById = SnappiiApplication.getConfig().getControlById(button.getControlId());
        Context context = ((View) button).getContext();
        Executor listener;
        if (controlById instanceof ShareButton) {
            if (buttons == null) {
                throw new InvalidParameterException();
            }
            listener = new ShareSubmit((ShareButton) controlById, button, formValue, buttons, parentView);
        } else if (controlById instanceof SelectContactButton) {
            listener = new SelectContactListener(context, controlById.getControlId());

        } else if (controlById instanceof AddToContactsButton) {
            AddToContactsButton contactsButton = (AddToContactsButton) controlById;
            SValue name, address, phone, email, company;
            String nameString = "", addressString = "", emailString = "", phoneString = "", companyString = "";
            // Without a data-source item, the contact is built from the values configured on the
            // button itself.
            if (formValue.getDatasourceItem() == null) {
                listener = new AddToContactListener(
                        context,
                        contactsButton.getName(),
                        contactsButton.getAddress(),
                        contactsButton.getPhone(),
                        contactsButton.getEmail(),
                        contactsButton.getCompany());
            } else {
                // Each contact field is read from the item by its field id; a field with no value
                // stays an empty string. For example, with no phone value the contact gets phone
                // "" but keeps its other fields.
                name = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getNameFieldId());
                address = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getAddressFieldId());
                phone = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getPhoneFieldId());
                email = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getEmailFieldId());
                company = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), contactsButton.getCompanyFieldId());
                if (name != null) nameString = name.getTextValue();
                if (address != null) addressString = address.getTextValue();
                if (phone != null) phoneString = phone.getTextValue();
                if (email != null) emailString = email.getTextValue();
                if (company != null) companyString = company.getTextValue();
                listener = new AddToContactListener(context,
                        nameString,
                        addressString,
                        phoneString,
                        emailString,
                        companyString);
            }
        } else if (controlById instanceof PostTwitterButton) {
            listener = new PostTwitterListener(context, (PostTwitterButton) controlById, formValue);
        } else if (controlById instanceof EmailButton) {
            // The configured address and text are defaults. Each is replaced only when there is an
            // item, the matching field id is not blank, and the item's value map has a non-null
            // entry for that id.
            EmailButton emailButton = (EmailButton) controlById;
            String text = emailButton.getEmailText();
            String address = emailButton.getEmailAddress();
            String emailFieldId = emailButton.getEmailFieldId();
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            if (datasourceItem != null) {
                if (StringUtils.isNotBlank(emailFieldId)) {
                    SValue value = datasourceItem.getValues().get(emailFieldId);
                    if (value != null) address = value.getTextValue();
                }
                String emailTextFieldId = emailButton.getEmailTextFieldId();
                if (StringUtils.isNotBlank(emailTextFieldId)) {
                    SValue value = datasourceItem.getValues().get(emailTextFieldId);
                    if (value != null) text = value.getTextValue();
                }

            }
            listener = new SendEmailListener(context, controlById, text, address);

        } else if (controlById instanceof PostFacebookButton) {
            PostFacebookButton button1 = (PostFacebookButton) controlById;
            listener = new PostFacebookListener(context, button1, formValue);
        } else if (controlById instanceof EmailPhotoButton) {
            EmailPhotoButton button1 = (EmailPhotoButton) controlById;
            listener = new SelectImageListener(context, button1);
        } else if (controlById instanceof PDFButton) {
            PDFButton button1 = (PDFButton) controlById;
            // A URL taken from the item's field wins over the configured URL, unless the field is
            // marked as not used. The configured URL is also used when there is no item or the
            // field has no value.
            if (formValue.getDatasourceItem() != null && !button1.getFieldId().isDontUse()) {
                SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button1.getFieldId().getId());
                listener = new PDFRunListener(context, value != null ? value.getTextValue() : button1.getUrl(), button);
            } else listener = new PDFRunListener(context, button1.getUrl(), button);
        } else if (controlById instanceof LoginButton) {
            // The login, signup, logout, remove-account and subscription branches cast the view's
            // context to TabBottomAppActivity, so the button must be hosted by that activity.
            listener = new LoginClickListener((TabBottomAppActivity) context);
        } else if (controlById instanceof SignupButton) {
            listener = new SignupClickListener((TabBottomAppActivity) context);
        } else if (controlById instanceof LogoutButton) {
            listener = new LogoutClickListener((TabBottomAppActivity) context);
        } else if (controlById instanceof RemoveAccountButton) {
            listener = new RemoveAccountButtonListener((TabBottomAppActivity) context, requestor);
        } else if (controlById instanceof SubmitButton) {
            listener = new SubmitButtonListener(context, (SubmitButton) controlById, parentView);
        } else if (controlById instanceof ResetButton) {
            listener = new ResetButtonListener(context, parentView);
        } else if (controlById instanceof ClearButton) {
            listener = new ClearButtonListener(context, parentView);
        } else if (controlById instanceof TrackingButton) {
            listener = new TrackingButtonListener(context, parentView, (STrackingButtonView) button, (TrackingButton) controlById);
        } else if (controlById instanceof ForgotPasswordButton) {
            listener = new ForgotPasswordListener(button, formValue, requestor);
        } else if (controlById instanceof CallButton) {
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            // The configured number is used when there is no item or no phone field id. Otherwise
            // the field's value is used, falling back to the configured number when the item has
            // no value for it.
            if (datasourceItem == null || StringUtils.isBlank(((CallButton) controlById).getPhoneFieldId())) {
                listener = new CallButtonClick(context, ((CallButton) controlById).getPhoneNumber());
            } else {
                SValue value = DataSourceUtils.getValueFromDSByFiledId(datasourceItem, ((CallButton) controlById).getPhoneFieldId());
                listener = new CallButtonClick(context, value != null ? value.getTextValue() : ((CallButton) controlById).getPhoneNumber());
            }
        } else if (controlById instanceof SendSMSButton) {
            SendSMSButton smsButton = (SendSMSButton) controlById;
            String number = smsButton.getPhoneNumber();
            String message = smsButton.getMessageText();
            String messageFromFieldId = smsButton.getMessageTextFieldId();
            String phoneFieldId = smsButton.getPhoneFieldId();

            if (formValue.getDatasourceItem() != null) {
                // A field overrides the configured number or message only when its id is
                // non-empty, is not the "_dontuse_" marker, and is a key in the item's value map.
                if (StringUtils.isNotEmpty(phoneFieldId) && !"_dontuse_".equals(phoneFieldId) && formValue.getDatasourceItem().getValues().containsKey(phoneFieldId)) {
                    SValue sValue = formValue.getDatasourceItem().getValues().get(phoneFieldId);
                    number = sValue.getTextValue();
                }
                if (StringUtils.isNotEmpty(messageFromFieldId) && !"_dontuse_".equals(messageFromFieldId) && formValue.getDatasourceItem().getValues().containsKey(messageFromFieldId)) {
                    SValue sValue = formValue.getDatasourceItem().getValues().get(messageFromFieldId);
                    message = sValue.getTextValue();
                }
            }
            listener = new SendSMSListener(context, number, message);
        } else if (controlById instanceof QRCodeButton) {
            listener = new QrCodeButtonListener(context, (QRCodeButton) controlById);
        } else if (controlById instanceof UniversalFormControl && ((UniversalFormControl) controlById).isUseInvisibleFormMode()) {
            // This is the same object as the factory's form value, not a copy, so setting the
            // parent control id also changes the form value shared with other listeners.
            SFormValue formValue1 = formValue;
            if (parentView instanceof SAdvancedListView) {
                formValue1.setParentControlId(((SAdvancedListView) parentView).getControlId());
            }

            InvisibleSubmitListener executor = new InvisibleSubmitListener(context, (UniversalFormControl) controlById, formValue1);
            // When the parent view can be invalidated, it is handed to the executor, so the
            // listener receives the view to refresh after the invisible submit.
            if (this.parentView instanceof InvalidateListener) {
                executor.setInvalidateListener((InvalidateListener) this.parentView);
            }
            listener = executor;
        } else if (controlById instanceof CalculateButton) {
            listener = new CalculateButtonListener(context, (CalculateButton) controlById, parentView, buttons, formValue);
        } else if (controlById instanceof GetDirectionsButton) {
            listener = new GetDirectionsButtonListener(context, formValue, (GetDirectionsButton) controlById);
        } else if (controlById instanceof SubscriptionButton) {
            listener = new SubscriptionButtonClick(controlById.getControlId(), (TabBottomAppActivity) context);
        } else if (controlById instanceof NavigationButton) {
            listener = new SNavigationButtonClick(context, (NavigationButton) controlById, parentView instanceof FormView ? ((FormView) parentView) : null);
        } else if (controlById instanceof AddToFavoritesButton) {
            listener = new SAddToFavoritesClick(context, (View) button, parentView, controlById, formValue);
        } else if (PdfFormControl.isPdfFormControl(controlById)) {
            listener = new SPdfButtonFormClick(context, controlById.getControlId(), formValue);
        } else if (BrowserButton.isBrowserControl(controlById) && BrowserButton.getBrowserControl(controlById).isFileDownload()) {
            listener = new SBrowserDownloadFileListener(context, controlById.getControlId(), formValue);
        } else if (controlById instanceof SelectButton) {
            listener = new SelectButtonClick(context, controlById, parentView, buttons, formValue);
        } else if (controlById instanceof FileUploadInput) {
            listener = new DataUploadButtonListener(context, button, controlById, formValue);
        } else if (controlById instanceof TableInput) {
            listener = new TableInputAddClick(context, (STableInputView) button, (TableInput) controlById, formValue);
        } else if ((controlById instanceof ServerFilteredControl) || (controlById.getWrappedControl() != null && controlById.getWrappedControl() instanceof ServerFilteredControl)) {
            ServerFilteredControl control = null;
            if (controlById instanceof ServerFilteredControl) {
                control = (ServerFilteredControl) controlById;
            } else {
                control = (ServerFilteredControl) controlById.getWrappedControl();
            }
            // Multiple-choice lists always get the multichoice listener, whether or not their
            // filter is ready.
            if (control instanceof MultipleChoiceList) {
                listener = new MultichoiceClickListener(((MultipleChoiceList) control).getControlId(), buttons, parentView, button, formValue);
            } else {

                // When the filter is not ready, the click shows a localized alert instead of
                // navigating. When it is ready, table-selection controls get TableSelectionClick
                // and other filtered controls open their form through SFormButtonClick.
                if (control.isFilterReady()) {
                    if (TableSelectionControl.isTableSelectionControl(controlById)) {
                        if (parentView instanceof SViewListener) {
                            listener = new TableSelectionClick(controlById.getControlId(), formValue);
                        } else {
                            listener = new TableSelectionClick(controlById.getControlId(), formValue);
                        }
                    } else
                        listener = new SFormButtonClick(controlById.getControlId(), formValue);
                } else {
                    listener = new AlertExecutor(context, Utils.getLocalString("emptyRequieredSearchFilter",
                            "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."));
                }
            }
        } else if (formValue != null) {
            SFormValue formValue1 = formValue;
            if (parentView instanceof SAdvancedListView) {
                // Inside an advanced list, a copy of the form value may be re-pointed at a new
                // child item for the form's data source before navigation.
                formValue1 = prepareFormValueForAdvancedListButton(controlById, formValue1);
            }
            listener = new SFormButtonClick(controlById.getControlId(), formValue1);
        } else {
            // With no form value at all, the opened form gets no data-source item.
            listener = new SFormButtonClick(controlById.getControlId(), null);
        }

        return listener;
    }

    /**
     * Returns the given form value unchanged unless the control is a UniversalFormControl whose
     * data-source action names an existing data source different from the current item's. In that
     * case it returns a clone whose item is an empty child of the current item in the target data
     * source. For example, with the item in data source 3 and the action targeting 7, the result
     * is a clone holding an empty child for 7; if the action targets 3, the original is returned.
     * The form value's item must be non-null, because its data-source id is read.
     */
    private SFormValue prepareFormValueForAdvancedListButton(SnappiiButton controlById, SFormValue formValue1) {
        Config config = SnappiiApplication.getConfig();

        String formId = controlById.getControlId();

        controlById = SnappiiApplication.getConfig().getControlById(formId);
        if (controlById instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) controlById;
            FormAction dataSourceAction = formControl.getDataSourceAction();
            if (dataSourceAction != null) {
                DataSource datasourceToSubmit = config.getDataSourceById(dataSourceAction.getDataSourceId());

                // Nothing changes when the form's data source is missing or matches the current
                // item's data source. Otherwise a copy is changed, so the shared form value keeps
                // the current item.
                if (datasourceToSubmit != null && datasourceToSubmit.getId() != formValue1.getDatasourceItem().getDataSourceId().intValue()) {
                    formValue1 = formValue1.clone(formValue1.getControlId());
                    boolean submitToChild = false;
                    // Looks for a relationship that makes the target a child of the current item's
                    // data source. If none matches, the block below creates the same empty child,
                    // so the item is replaced either way.
                    for (Relationship relationship : datasourceToSubmit.getRelationships()) {
                        if (relationship.getChildDataSourceId() == datasourceToSubmit.getId() && relationship.getParentDataSourceId() == formValue1.getDatasourceItem().getDataSourceId().intValue()) {
                            formValue1.setDatasourceItem(DatasourceItem.createEmptyChild(formValue1.getDatasourceItem(), datasourceToSubmit.getId()));
                            submitToChild = true;

                            break;
                        }
                    }
                    if (!submitToChild) {
                        formValue1.setDatasourceItem(DatasourceItem.createEmptyChild(formValue1.getDatasourceItem(), datasourceToSubmit.getId()));
                    }
                    return formValue1;
                }
            }
        }
        return formValue1;
    }


    /**
     * Each setter stores its argument and returns this, so the setters can be chained before
     * getListener.
     */
    public SButtonActionFactory setButtons(List<SnappiiButton> buttons) {
        this.buttons = buttons;
        return this;
    }

    /**
     * Flattens the per-page lists into one new list in page order. Lists added to the pages
     * afterwards are not seen here. An empty outer list yields an empty, non-null button list,
     * which the share branch accepts.
     */
    public SButtonActionFactory setButtonsFromPages(List<List<SnappiiButton>> buttons) {
        List<SnappiiButton> buttonList = new ArrayList<>();
        for (List<SnappiiButton> tempList : buttons) {
            buttonList.addAll(tempList);
        }
        this.buttons = buttonList;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    /**
     * Used only by the remove-account and forgot-password branches.
     */
    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public View getParentView() {
        return parentView;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    /**
     * Executor that shows a modal dialog with the given message and a localized OK button that
     * only dismisses it. It is used when a search filter lacks required input.
     */
    private static class AlertExecutor implements Executor {

        private final Context context;

        String text;

        public AlertExecutor(Context context, String text) {
            this.context = context;
            this.text = text;
        }

        @Override
        public void execute() {
            new AlertDialog.Builder(context)
                    .setMessage(text)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
