/*
 * Turns configured controls into on-screen views and builds the initial data value each control
 * shows. createView tests the control against a long chain of instanceof checks, calls the
 * matching view's factory or constructor, and tags the resulting View with the control id.
 * createControlValue reads a value for the control from an optional data source item.
 * valueResolver then takes that value if present, else the default from getControlDefaultValue,
 * else a blank or config-derived value from createNewSValue. Table inputs call createControlValue
 * again for every child control of every child row. In each chain the first matching test wins, so
 * the order of the branches decides which path a control takes when it matches more than one type.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.ListButton;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.NearbyItemControl;
import com.solrafen.snappii.config.controls.NearbyNoCategoriesButton;
import com.solrafen.snappii.config.controls.NotificationItemControl;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PDFViewerControl;
import com.solrafen.snappii.config.controls.PayPalButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.ShoppingCartButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SelectContactListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SelectImageListener;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.advanced.list.FavoritesAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.FormReportListView;
import com.solrafen.snappii.ui.view.advanced.list.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.STableSelectionView;
import com.solrafen.snappii.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.snappii.ui.view.advanced.map.FavoritesMapView;
import com.solrafen.snappii.ui.view.advanced.map.GeotrackingMapView;
import com.solrafen.snappii.ui.view.chart.SChartsView;
import com.solrafen.snappii.ui.view.qrscanner.SQRCodeDetailsView;
import com.solrafen.snappii.ui.view.qrscanner.SQRScannerView;
import com.solrafen.snappii.ui.view.reminder.SRemindersListView;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.view.TableUtils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SBusinessListValue;
import com.solrafen.snappii.values.SBusinessValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SChartValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SListCategoriesValue;
import com.solrafen.snappii.values.SListItemValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SPdfButtonValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.SScannerDetailValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;
import com.solrafen.snappii.values.SWebViewValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the Context and requestor shared by every view it builds, so one instance can create many
 * views and values for the same screen.
 */
public class SViewFactory {
    /**
     * Log tag used when a data source field has an unknown type and when loading table rows fails.
     */
    public static final String TAG = SViewFactory.class.getSimpleName();
    /**
     * Passed to every view factory, and also checked in createSubscriptionButton to learn whether
     * the host activity can report subscription support.
     */
    private final Context context;
    /**
     * Handed only to views that fetch remote data, such as the list, map, nearby, search,
     * community and upload views; views that work from local config do not receive it.
     */
    private final NewSnappiiRequestor requestor;

    public SViewFactory(Context context, NewSnappiiRequestor requestor) {
        this.context = context;
        this.requestor = requestor;
    }

    /**
     * Convenience overload for controls not bound to a data source row; same as passing a null
     * item and labelNoResize false.
     */
    public SView createView(SnappiiButton control) throws Exception {
        return createView(control, null);
    }

    /**
     * Binds the view to a data source row but keeps the default label sizing (labelNoResize
     * false).
     */
    public SView createView(SnappiiButton snappiiButton, DatasourceItem dataSourceItem) throws Exception {
        return createView(snappiiButton, dataSourceItem, false);
    }

    /**
     * Picks the view class from the control's runtime type and returns it tagged with the control
     * id. dataSourceItem is forwarded only to the views that take one (report lists, tables, maps,
     * advanced lists, charts, add-to-favorites); most other views ignore it. labelNoResize only
     * affects Label controls. A branch whose factory returns null ends in the "Unsupported View"
     * exception below, not a null result.
     */
    public SView createView(SnappiiButton snappiiButton, DatasourceItem dataSourceItem, boolean labelNoResize) throws Exception {
        SView sView;

        if (snappiiButton instanceof Image){
            sView = SImageView.createView(context, (Image) snappiiButton);
        }else if(snappiiButton instanceof Label){
            sView = SLabelView.createView(context,(Label)snappiiButton, labelNoResize);
        }else if(snappiiButton instanceof FormReportList){
            sView = FormReportListView.createView(context, (FormReportList)snappiiButton, dataSourceItem, requestor);
        }else if(snappiiButton instanceof TableSelectionControl){
            sView = new STableSelectionView(context, (AdvancedControl) snappiiButton, dataSourceItem);
        }else if(snappiiButton instanceof AdvancedMapControl){
            // Map controls split three ways: favorites maps come first, then maps with tracking
            // enabled, then plain maps. A favorites control with tracking on still gets
            // FavoritesMapView.
            if (FavoritesUtils.isFavoritesControl((AdvancedControl) snappiiButton)) {
                sView = FavoritesMapView.createView(context, (AdvancedMapControl)snappiiButton, dataSourceItem, requestor);                
            } else {
                if (((AdvancedMapControl) snappiiButton).isEnableTracking()) {
                    sView = GeotrackingMapView.createView(context, (AdvancedMapControl) snappiiButton, dataSourceItem, requestor);
                } else {
                    sView = AdvancedMapView.createView(context, (AdvancedMapControl)snappiiButton, dataSourceItem, requestor);
                }
            }
        } else if (snappiiButton instanceof AdvancedControl) {
            // Non-map advanced controls use the same favorites test to choose between the
            // favorites list and the ordinary advanced list.
            if (FavoritesUtils.isFavoritesControl((AdvancedControl) snappiiButton)) {
                sView = FavoritesAdvancedListView.createView(context, (AdvancedControl) snappiiButton, dataSourceItem);                
            } else {
                sView = SAdvancedListView.createView(context, (AdvancedControl)snappiiButton, dataSourceItem);
            }
        }else if (snappiiButton instanceof TextInput){
            sView = STextInputView.createView(context, (TextInput) snappiiButton);
        }else if(snappiiButton instanceof DSCalculatedField){
            sView = DSCalculatedFieldView.createView(context, (DSCalculatedField) snappiiButton);
        }else if (snappiiButton instanceof CalculatedField) {
            sView = SCalculatedFieldView.createView(context, (CalculatedField) snappiiButton);
        }else if (snappiiButton instanceof MultipleChoiceList) {
            sView = SMultiChoiceView.createView(context, (MultipleChoiceList) snappiiButton,requestor );
        }else if (snappiiButton instanceof DatetimeInput) {
            sView = SDateInputView.createView(context, (DatetimeInput) snappiiButton);
        }else if(snappiiButton instanceof BooleanInput){
            sView = SBooleanInputView.createView(context,(BooleanInput)snappiiButton);
        }else if(snappiiButton instanceof VideoInput){
            sView = SVideoInputView.createView(context,(VideoInput)snappiiButton);
        }else if(snappiiButton instanceof AudioInput){
            sView = SAudioInputView.createView(context,(AudioInput)snappiiButton);
        }else if(snappiiButton instanceof AudioPlayer){
            sView = SAudioPLayerView.createView(context,( AudioPlayer)snappiiButton);
        }else if(snappiiButton instanceof VideoPlayer){
            sView = SVideoPLayerView.createView(context,(VideoPlayer)snappiiButton);
        }else if (snappiiButton instanceof ChartControl) {
            sView = SChartsView.createView(context, (ChartControl) snappiiButton, dataSourceItem);
        }
        else if(snappiiButton instanceof RadioInput){
            sView = SRadioInputView.createView(context,(RadioInput)snappiiButton);
        }else if(snappiiButton instanceof NearbyButton){
            NearbyButton nearbyButton = (NearbyButton) snappiiButton;
            sView = NearbyView.createView(context, nearbyButton, requestor);
        }else if(snappiiButton instanceof NearbyBusinessListControl){
            NearbyBusinessListControl nearByButton = (NearbyBusinessListControl) snappiiButton;
            sView =  NearbyBusinessListView.createView(context,nearByButton,requestor);
        }else if(snappiiButton instanceof NearbyNoCategoriesButton){
            NearbyNoCategoriesButton nearByButton = (NearbyNoCategoriesButton) snappiiButton;
            sView = NearbyNoCategoryBusinessListView.createView(context,nearByButton,requestor);
        }else if(snappiiButton instanceof NearbyItemControl){
            // This view and the review list view are built from context and requestor only; the
            // control carries nothing they need.
            sView = NearbyItemView.createView(context,requestor);
        }else if(snappiiButton instanceof ReviewListControl){
            sView = ReviewListView.createView(context,requestor);
        } else if(snappiiButton instanceof SearchButton){
            sView = SearchView.createView(context,(SearchButton)snappiiButton,requestor);
        } else if(snappiiButton instanceof FavoritesControl){
            sView = FavoritesView.createView(context,(FavoritesControl)snappiiButton);
        }else if(snappiiButton instanceof MapButton){
            sView = MapLocationView.createView(context,(MapButton)snappiiButton);
        }else if(snappiiButton instanceof MapNearbyControl){
            sView = MapBusinessView.createView(context,(MapNearbyControl)snappiiButton, requestor);
        }else if(snappiiButton instanceof PhotoInput){
            sView = SImageInputView.createView(context,snappiiButton);
        }else if(snappiiButton instanceof DrawingInput){
            sView = SImageInputView.createView(context,snappiiButton          );
        }else if(snappiiButton instanceof LocationInput){
            sView = SLocationInputView.createView(context,(         LocationInput)snappiiButton);
        } else if (snappiiButton instanceof MoreTabControl) {
            // Views built by constructor from the control id alone; they have no static createView
            // factory.
            sView = new SMoreTabView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof QRScannerButton) {
            sView = new SQRScannerView(context, snappiiButton.getControlId(), requestor);
        } else if (snappiiButton instanceof ScannerDetailControl) {
            sView = new SQRCodeDetailsView(context, snappiiButton.getControlId(), requestor);
        } else if(snappiiButton instanceof CodeInput){
            CodeInput input = (CodeInput)snappiiButton;
            sView = SCodeInputView.createView(context, input);
        } else if(snappiiButton instanceof TableInput){
            sView = STableInputView.createView(context, (TableInput)snappiiButton);
        } else if (snappiiButton instanceof SelectContactButton) {
            // Both contact and email-photo buttons become default buttons whose listener waits for
            // a result from another activity. The email-photo listener gets the whole control
            // rather than just its id.
            SelectContactListener listener = new SelectContactListener(context, snappiiButton.getControlId());
            sView = createDefaultButton(snappiiButton, listener);
        } else if (snappiiButton instanceof EmailPhotoButton) {
            EmailPhotoButton emailPhotoButton = (EmailPhotoButton) snappiiButton;
            SelectImageListener listener = new SelectImageListener(context, emailPhotoButton);
            sView = createDefaultButton(snappiiButton, listener);
        } else if (snappiiButton instanceof BrowserButton) {
            // Browser buttons and PDF viewers share SWebView. The two are told apart by the value
            // built for them: getSWebViewValue marks the PDF case with the PDF-viewer flag.
            BrowserButton button = (BrowserButton) snappiiButton;
            sView = new SWebView(context, button.getControlId());
        } else if (snappiiButton instanceof PDFViewerControl) {
            sView = new SWebView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof VideoButton) {
            sView = new SYoutubeView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof RSSReaderButton) {
            sView = new SRSSView(context, snappiiButton.getControlId());
        } else if(snappiiButton instanceof ListButton){
            ListButton listButton = (ListButton) snappiiButton;
            sView = SListView.createView(context,listButton,requestor);
        } else if (snappiiButton instanceof ListItemControl) {
            sView = new ListItemView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof ShoppingCartButton) {
            sView = new SShoppingCartView(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof PayPalButton) {
            sView = new SPayPalView(context, (PayPalButton) snappiiButton);
        } else if (snappiiButton instanceof NotificationsControl) {
            sView = SNotificationView.createView(context, (NotificationsControl)snappiiButton, requestor);
        } else if (snappiiButton instanceof NotificationItemControl) {
            sView = new SNotificationItemView(context);
        } else if (snappiiButton instanceof CommunityControl) {
            sView = SCommunityView.createView(context, (CommunityControl) snappiiButton, requestor);
        } else if (snappiiButton instanceof CommunityQuestionControl) {
            sView = SQuestionView.createView(context,(CommunityQuestionControl)snappiiButton, requestor);
        } else if (snappiiButton instanceof DrawingButton) {
            sView = new DrawView(context, snappiiButton);
        } else if (snappiiButton instanceof PDFButton) {
            sView = SPDFButtonView.createView(context, snappiiButton);
        } else if (snappiiButton instanceof AddToFavoritesButton) {
            sView = SAddToFavoritesButtonView.createView(context, snappiiButton, dataSourceItem);
        } else if (snappiiButton instanceof PdfFormControl) {
            sView = new PdfViewer(context, snappiiButton.getControlId());
        } else if (snappiiButton instanceof UniversalFormControl && ((UniversalFormControl)snappiiButton).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW ) {
            sView = FormView.createView(context, snappiiButton);
        } else if (snappiiButton instanceof SubscriptionButton) {
            // Subscription buttons are default buttons whose enabled state depends on purchase
            // state; see createSubscriptionButton.
            sView = createSubscriptionButton((SubscriptionButton) snappiiButton,null);
        } else if (snappiiButton instanceof DocumentUploadInput) {
            sView = SDocumentInputView.createView(context, (DocumentUploadInput)snappiiButton);
        } else if (PdfFormControl.isPdfFormControl(snappiiButton)) {
            sView = SPdfFormButtonView.createView(context, snappiiButton);
        } else if (snappiiButton instanceof FileUploadInput) {
            sView = SDataUploadInputView.createView(context, (FileUploadInput) snappiiButton, requestor);
        } else if (snappiiButton instanceof TrackingButton) {
            sView = STrackingButtonView.createView(context, (TrackingButton) snappiiButton);
        }  else if (snappiiButton instanceof ReminderButton) {
            sView = SRemindersListView.createView(context, snappiiButton);
        } else {
            // Any control not matched above becomes a plain custom button with no activity-result
            // listener.
            sView = createDefaultButton(snappiiButton, null);
        }
        // A null from any factory becomes an exception that names the control, so callers never
        // receive a null view.
        if(sView == null){
            throw new Exception("Unsupported View : " + snappiiButton );
        }
        ((View)sView).setTag(snappiiButton.getControlId());
        return sView;
    }


    /**
     * Public and static so code outside this factory can build an empty list value. Choice lists
     * fed from a data source also start with an empty item list instead of none.
     */
    public static SListValue getSListValue(SnappiiButton button){
        SListValue val = SListValue.createEmpty();
        val.setControlId(button.getControlId());
        if (button instanceof MultipleChoiceList && ((MultipleChoiceList)button).getChoiceListSource() == MultipleChoiceList.ChoiceListSource.DATA_SOURCE) {
            val.setDataSourceItems(new ArrayList<>());
        }
        return val;
    }

    /**
     * Value for the nearby category view; it carries only the control id.
     */
    private SListCategoriesValue getSListCategoriesValue(SnappiiButton button){
        SListCategoriesValue val = new SListCategoriesValue();
        val.setControlId(button.getControlId());
        return val;
    }
    /**
     * Empty business-list value shared by nearby, no-category, search and favorites controls. Only
     * the no-category button seeds a query, taken from its configured search text.
     */
    private SBusinessListValue getSBusinessListValue(SnappiiButton button){
        SBusinessListValue val = new SBusinessListValue();
        val.setControlId(button.getControlId());
        if (button instanceof NearbyNoCategoriesButton){
            val.setQuery(((NearbyNoCategoriesButton)button).getSearchText());
        }
        return val;
    }
    /**
     * Holds a single business for the nearby item view; starts with only the control id.
     */
    private SBusinessValue getSBusinessValue(SnappiiButton button){
        SBusinessValue val = new SBusinessValue();
        val.setControlId(button.getControlId());
        return val;
    }
    /**
     * Requires a DatetimeInput; createNewSValue calls it only from that branch. The empty calendar
     * value takes the control's display format so later text conversion uses it.
     */
    private SCalendarValue getSCalendarValue(SnappiiButton button){
        DatetimeInput dateTimeInput = (DatetimeInput)button;
        SCalendarValue val = SCalendarValue.createEmpty();
        val.setControlId(dateTimeInput.getControlId());
        val.setFormat(dateTimeInput.getFormat());
        return val;
    }

    /**
     * Returns the data source value as is when one exists; it must then be an SImageValue, or the
     * cast throws. Otherwise it returns a new image value carrying the control id.
     */
    private SImageValue getSImageValue(CodeInput button, SValue dataSourceVal) {
        SImageValue val;
        if (dataSourceVal != null) {
            val = (SImageValue)dataSourceVal;
        } else {
            val = new SImageValue();
            val.setControlId(button.getControlId());
        }
        return val;
    }

    /**
     * Empty code value that carries only the control id.
     */
    private SCodeValue getSCodeValue(SnappiiButton button){
        SCodeValue val = SCodeValue.createEmpty();
        val.setControlId(button.getControlId());
        return val;
    }

    /**
     * Builds a web value from static config. Browser buttons copy the URL, HTML, zip file, code
     * source, index path and new-tab flag. PDF viewers set the PDF flag and URL. Any other control
     * gets only the id.
     */
    private SWebViewValue getSWebViewValue(SnappiiButton button){

        SWebViewValue val = new SWebViewValue(button.getControlId());
        if (button instanceof BrowserButton) {
            BrowserButton bb = (BrowserButton) button;
            val.setUrl( bb.getUrl() );
            val.setHtml( bb.getHtml() );
            val.setZipFileUrl(bb.getZipFileUrl());
            val.setCodeSource(bb.getCodeSource());
            val.setIndexPath(bb.getIndexPath());
            val.setNewWebTab(bb.isNewWebTab());
        }else if (button instanceof PDFViewerControl) {
            PDFViewerControl pdfViewerControl = (PDFViewerControl)button;
            val.setPDFViewer(true);
            val.setUrl(pdfViewerControl.getUrl());
        }
        return val;
    }

    private SListItemValue getSListItemValue(SnappiiButton button) {
        SListItemValue val = new SListItemValue();
        val.setControlId(button.getControlId());
        return val;
    }

    /**
     * Shared by default, contact, email-photo and subscription buttons; listener may be null, in
     * which case no activity result is awaited.
     */
    private SCustomButtonView createDefaultButton(SnappiiButton snappiiButton, WaitActivityResult listener) {
        SCustomButtonView buttonView = SCustomButtonView.createView(context, snappiiButton);
        buttonView.setWaitActivityResult(listener);
        return buttonView;
    }

    /**
     * Sets the button enabled only when buying its product still makes sense. It stays disabled
     * without a purchase config. When the host activity is a TabBottomAppActivity, its purchase
     * helper decides whether subscriptions are supported; any other context assumes they are. When
     * purchases info is null, everything is enabled. Example: the button sells the yearly plan,
     * the month plan is already bought and there is no yearly purchase record, so the button is
     * disabled.
     */
    private SCustomButtonView createSubscriptionButton(SubscriptionButton snappiiButton, WaitActivityResult listener) {
        SCustomButtonView buttonView = createDefaultButton(snappiiButton, listener);
        PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        boolean isEnabled = false;
        if (purchaseConfig != null) {
            boolean subscriptionsSupported = true;
            if (context instanceof TabBottomAppActivity) {
                subscriptionsSupported = ((TabBottomAppActivity)context).getPurchaseHelper().subscriptionsSupported();
            }
            if (subscriptionsSupported) {
                String monthlySubscription = purchaseConfig.getMonthlySubscription();
                String yearlySubscription = purchaseConfig.getYearlySubscription();
                String adRemoveProductId = purchaseConfig.getAdRemovalProductId();
                // The three configured product ids are the only ones this button may sell; any
                // other product id leaves the button disabled.
                String[] products = new String[] {monthlySubscription, yearlySubscription, adRemoveProductId};
                if (purchasesInfo == null) {
                    isEnabled = true;
                } else {
                    // check button product in active products
                    String productId = snappiiButton.getProductId();
                    boolean isActiveProduct =  ArrayUtils.contains(products, productId);
                    if (isActiveProduct) {
                        // No purchase record means the product is not bought yet, so it is enabled
                        // unless the opposite subscription period is already held.
                        Purchase purchase = purchasesInfo.getPurchase(productId);
                        if (purchase == null) {
                            // disabled when the other subscription period is already purchased
                            if (PurchaseHelper.isMonthSubscriptionPurchased() && StringUtils.equals(productId, yearlySubscription)) {
                                isEnabled = false;
                            } else
                            if (PurchaseHelper.isYearSubscriptionPurchased() && StringUtils.equals(productId, monthlySubscription)) {
                                isEnabled = false;
                            } else {
                                isEnabled = true;
                            }
                        } else {
                            // An existing purchase keeps the button enabled only when its purchase
                            // state is not 0.
                            if (purchase.getPurchaseState() != 0) {
                                isEnabled = true;
                            } else {
                                isEnabled = false;
                            }
                        }
                    } else {
                        isEnabled = false;
                    }
                }
            }
        }
        buttonView.setEnabled(isEnabled);
        return buttonView;
    }

    /**
     * Only location inputs marked to use a default get a value here; every other control returns
     * null, so valueResolver falls through to createNewSValue. The value is returned even when no
     * device location is known; it then stays empty but still wins over createNewSValue.
     */
    private SValue getControlDefaultValue(SnappiiButton control){
        SValue res = null;
        if (control instanceof LocationInput){
            LocationInput locationControl = (LocationInput)control;
            if (locationControl.isDefaultValue()){
                SLocationValue value = SLocationValue.createEmpty();
                value.setControlId(locationControl.getControlId());
                Location location = SnappiiApplication.getInstance().getLocation();
                // Coordinates come from the location the application last stored; the address text
                // is added only when one is also stored.
                if (!Utils.isLocationEmpty(location)) {
                    value.setLatitude(location.getLatitude());
                    value.setLongitude(location.getLongitude());
                    Address address = SnappiiApplication.getInstance().getAddress();
                    if (address!=null)
                        value.setDescription(LocationUtils.addressToString(address));
                    value.setEmpty(false);
                    value.initializeDefault();
                }
                res = value;
            }
        }
        return res;
    }

    /**
     * Builds the blank or config-derived value used when there is neither a data source value nor
     * a default. Most inputs start empty with just the control id. Display controls such as
     * images, labels, players, RSS and video buttons copy their configured content. Controls
     * matched by no branch and not of an image or text button type return null. Any non-null
     * result then has its enabled flag set from the enabling formula.
     */
    private SValue createNewSValue(SnappiiButton control){
        SValue value = null;
        if(control instanceof TableSelectionControl){
            TableSelectionControl tableSelectionControl = (TableSelectionControl)control;
            value = new STableSelectionValue(tableSelectionControl.getControlId());
        }else if (control instanceof TableInput){
            TableInput tableInput = (TableInput)control;
            value = new STableInputValue(tableInput.getControlId());
            // Table values start flagged empty until rows are added.
            value.setEmpty(true);
        }else if (control instanceof Image){
            SImageValue iv = new SImageValue();
            iv.setControlId(control.getControlId());
            iv.setPath(control.getImageUrl());
            value = iv;
        }else if(control instanceof Label){
            value = new SValue(control.getControlId());
            value.setTextValue(((Label)control).getText());
        }else if (control instanceof TextInput){
            value = SValue.createEmpty();
            value.setControlId(control.getControlId());
        }else if(control instanceof BooleanInput){
            BooleanInput input = (BooleanInput) control;
            // Boolean inputs start not empty, holding the control's configured "no" text, so an
            // untouched switch already has a value.
            value = SBooleanValue.createEmpty();
            value.setControlId(input.getControlId());
            value.setTextValue(input.getNoValue());
            value.setEmpty(false);
        }else if (control instanceof DatetimeInput){
            value = getSCalendarValue(control);
        }else if (control instanceof MultipleChoiceList){
            value = getSListValue(control);
        }else if (control instanceof NearbyButton){
            value = this.getSListCategoriesValue(control);
        }else if (control instanceof NearbyBusinessListControl || control instanceof NearbyNoCategoriesButton || control instanceof SearchButton || control instanceof FavoritesControl){
            value = getSBusinessListValue(control);
        }else if(control instanceof NearbyItemControl){
            value = getSBusinessValue(control);
        }else if (control instanceof ListButton){
            value = getSListItemValue(control);
        }else if (control instanceof CodeInput){
            value = getSCodeValue(control);
        }else if(control instanceof VideoInput){
            value = new SVideoValue(control.getControlId());
            value.setEmpty(true);
        }else if(control instanceof AudioInput){
            value = new SAudioValue(control.getControlId());
            value.setEmpty(true);
        }else if(control instanceof VideoPlayer){
            SVideoValue sVideoValue  = new SVideoValue();
            VideoPlayer videoPlayer = (VideoPlayer)control;
            sVideoValue.setControlId(videoPlayer.getControlId());
            sVideoValue.setPath(videoPlayer.getMediaUrl());
            sVideoValue.setThumbnail(videoPlayer.getThumbnailUrl());
            // Player values are empty only when no media URL is configured; an empty thumbnail
            // does not count.
            sVideoValue.setEmpty(StringUtils.isEmpty(sVideoValue.getPath()));
            value = sVideoValue;
        }else if(control instanceof AudioPlayer){
            SAudioValue sAudioValue  = new SAudioValue();
            AudioPlayer audioPlayer = (AudioPlayer)control;
            sAudioValue.setControlId(audioPlayer.getControlId());
            sAudioValue.setPath(audioPlayer.getMediaUrl());
            sAudioValue.setEmpty(StringUtils.isEmpty(sAudioValue.getPath()));
            value = sAudioValue;
        }else if (control instanceof ChartControl) {
            SChartValue chartValue = SChartValue.createEmpty();
            chartValue.setControlId(((ChartControl) control).getControlId());
            chartValue.setEmpty(true);
            value = chartValue;
        }   else if (control instanceof RadioInput) {
            // Radio values keep the checked flag and group id so buttons in one group can be
            // matched up; the value counts as empty when the configured value text is empty.
            SRadioInputValue radioInputValue  = SRadioInputValue.createEmpty();
            RadioInput radioInput = (RadioInput)control;
            radioInputValue.setControlId(radioInput.getControlId());
            radioInputValue.setChecked(radioInput.isChecked());
            radioInputValue.setTextValue(radioInput.getValue());
            radioInputValue.setEmpty(StringUtils.isEmpty(radioInput.getValue()));
            radioInputValue.setGroupId(radioInput.getGroupId());
            value = radioInputValue;
        } else if (control instanceof RadioGroup) {
            value = SValue.createEmpty();
            value.setControlId(control.getControlId());
        }
        else if (control instanceof BrowserButton || control instanceof PDFViewerControl) {
            value = getSWebViewValue(control);
        } else if (control instanceof RSSReaderButton) {
            value = new SValue(control.getControlId());
            value.setTextValue(((RSSReaderButton)control).getUrl());
        }  else if (control instanceof PhotoInput || control instanceof DrawingInput) {
            SImageValue imageValue = SImageValue.createEmpty();
            imageValue.setControlId(control.getControlId());
            value = imageValue;
        }  else if (control instanceof LocationInput) {
            SLocationValue locationValue = SLocationValue.createEmpty();
            locationValue.setControlId(control.getControlId());
            value = locationValue;
        } else if (control instanceof VideoButton) {
            value = SValue.createEmpty();
            value.setControlId(control.getControlId());
            value.setTextValue(((VideoButton)control).getYoutubeId());
        }  else if (control instanceof DSCalculatedField) {
            // DS calculated fields pick their value class from the data source field type; see
            // getDSFieldNewValue.
            value = getDSFieldNewValue((DSCalculatedField)control);
            value.setControlId(control.getControlId());
        }  else if (control instanceof CalculatedField) {
            // Calculated fields of time, date or datetime type get a calendar value formatted by
            // that type; every other type gets a plain value.
            if (((CalculatedField)control).getFieldType() == DataType.TIME || ((CalculatedField)control).getFieldType() == DataType.DATE ||
                    ((CalculatedField)control).getFieldType() == DataType.DATETIME) {
                SCalendarValue calendarValue = SCalendarValue.createEmpty();
                calendarValue.setFormat(((CalculatedField)control).getFieldType());
                value = calendarValue;
            } else {
                value = SValue.createEmpty();
            }
            value.setControlId(control.getControlId());
        } else if(control instanceof DocumentUploadInput) {
            // The empty value comes from SPdfFormValue and is held as an SDocumentValue.
            SDocumentValue documentValue = SPdfFormValue.createEmpty();
            documentValue.setControlId(control.getControlId());
            value = documentValue;
        } else if (control instanceof UniversalFormControl && ((UniversalFormControl)control).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW) {
            UniversalFormControl formControl = (UniversalFormControl)control;
            SFormValue formValue = new SFormValue(control.getControlId());

            FormAction dsAction = formControl.getDataSourceAction();
            if (dsAction != null) {
                switch (dsAction.getSubmissionType()){
                    case UPDATE:
                        formValue.setMode(2);
                        break;
                    case ADD:
                        formValue.setMode(1);
                        break;
                    default:
                        break;
                }
            }

            value = formValue;
        } else if (control instanceof PDFButton) {
            SPdfButtonValue buttonValue = new SPdfButtonValue(control.getControlId());
            buttonValue.setControlId(control.getControlId());
            buttonValue.setTextValue(control.getLabel());
            buttonValue.setPath(control.getImageUrl());
            buttonValue.setEmpty((buttonValue.getPath()==null || buttonValue.getPath().isEmpty()) && (buttonValue.getTextValue()==null || buttonValue.getTextValue().isEmpty()));
        } else if (control instanceof FileUploadInput) {
            // Upload values copy the label, image, document type and add type. The value counts as
            // empty only when both image path and label are empty; for example a label "Upload"
            // with no image is not empty.
            FileUploadInput uploadInput = (FileUploadInput)control;
            SDataUploadValue buttonValue = new SDataUploadValue(uploadInput.getControlId());
            buttonValue.setControlId(uploadInput.getControlId());
            buttonValue.setTextValue(uploadInput.getLabel());
            buttonValue.setPath(uploadInput.getImageUrl());
            buttonValue.setDocumentType(uploadInput.getDocumentType());
            buttonValue.setAddType(uploadInput.getAddType());
            buttonValue.setEmpty((buttonValue.getPath()==null || buttonValue.getPath().isEmpty()) && (buttonValue.getTextValue()==null || buttonValue.getTextValue().isEmpty()));
            value = buttonValue;
        }        else {
            // Only image and text buttons get a value here: an image value holding label and image
            // URL, empty only when both are missing. Other unmatched controls yield null.
            if (ControlType.BUTTON_IMAGE.equals(control.getControlType()) || ControlType.BUTTON_TEXT.equals(control.getControlType())) {
                SImageValue imageValue = new SImageValue();
                imageValue.setControlId(control.getControlId());
                imageValue.setTextValue(control.getLabel());
                imageValue.setPath(control.getImageUrl());
                imageValue.setEmpty((imageValue.getPath()==null || imageValue.getPath().isEmpty()) && (imageValue.getTextValue()==null || imageValue.getTextValue().isEmpty()));
                value = imageValue;
            }
        }
        // A control with an enabling formula starts enabled only when the formula text is empty or
        // the formula is inverted. Example: formula text present and not inverted gives a disabled
        // value. Controls without a formula keep the enabled state the value class sets.
        if (value != null){
            Formula enablingFormula = control.getEnablingFormula();
            if (enablingFormula != null){
                value.setEnabled(StringUtils.isEmpty(enablingFormula.getFormula()) || (enablingFormula.isInverted()));
            }
        }
        return value;
    }

    /**
     * Maps the data source field type string to an empty value of the matching class. The match is
     * exact and case-sensitive, and getDsFieldType must not return null. Text and address share
     * the plain value. For date, datetime and time the calendar format comes from getFieldType,
     * not from the type string. Any other string is logged and gets a bare SValue, so the caller
     * still receives a non-null value.
     */
    public static SValue getDSFieldNewValue(DSCalculatedField dsCalculatedField) {
        SValue value;
        String fieldType = dsCalculatedField.getDsFieldType();
        if (fieldType.equals("text") || fieldType.equals("address")){
            value = SValue.createEmpty();

        } else if (fieldType.equals("boolean")){
            value = SBooleanValue.createEmpty();

        } else if (fieldType.equals("image")){
            value = SImageValue.createEmpty();

        } else if (fieldType.equals("numeric")){
            value = SNumericValue.createEmpty();

        } else if (fieldType.equals("datetime") || fieldType.equals("date") || fieldType.equals("time")) {
            SCalendarValue calendarValue = SCalendarValue.createEmpty();
            calendarValue.setFormat(dsCalculatedField.getFieldType());
            value = calendarValue;

        } else if (fieldType.equals("location")){
            value = SLocationValue.createEmpty();

        } else if (fieldType.equals("audio")){
            value = SAudioValue.createEmpty();

        } else if (fieldType.equals("video")){
            value = SVideoValue.createEmpty();

        } else {
            value = new SValue();
            Log.e(TAG, "DS field " + dsCalculatedField.getControlId() + " with unknown data type");
        }
        return value;
    }

    /**
     * Builds the starting value for one control, usually from one row of a data source. Most
     * branches look up the row's value and then call valueResolver, so a row value beats the
     * default and the default beats a fresh value. Charts, browser buttons and map buttons pass no
     * default. PDF form, framed form, PDF button and scanner detail controls build their value
     * directly and skip valueResolver. Table inputs call this method once for each child control
     * of each child row.
     */
    public SValue createControlValue(SnappiiButton control, DatasourceItem dataSourceItem){
        SValue result = null;
        SValue defaultValue = getControlDefaultValue(control);
        // Form inputs with auto-fill turned off never read from the row; they get the default or a
        // fresh value. Because this test comes first, it applies to every control type that is a
        // FormInput.
        if (control instanceof FormInput && !((FormInput)control).isEnableAutoFill()) {
            result = valueResolver(defaultValue, null, control);
        }else if((control instanceof TextInput || control instanceof BooleanInput || control instanceof DatetimeInput
                || control instanceof Image || control instanceof PhotoInput || control instanceof DrawingInput
                || control instanceof AudioInput || control instanceof RadioGroup)){
            // The row value takes the control's id so it is stored under this control, not under
            // the field it came from.
            SValue dataSourceValue = DataSourceUtils.getValueFromDatasourceItem(dataSourceItem, control);
            if(dataSourceValue != null) {
                dataSourceValue.setControlId(control.getControlId());
            }
            result = valueResolver(defaultValue, dataSourceValue, control);

        } else if (control instanceof CodeInput){
            SValue imageValue = DataSourceUtils.getCodeValueFromDatasourceItem((CodeInput)control, dataSourceItem);
            result = valueResolver(defaultValue, imageValue, control);
        } else if (control instanceof DocumentUploadInput) {
            DocumentUploadInput documentUploadInput = ((DocumentUploadInput) control);
            SValue value = DataSourceUtils.getDocumentValueFromDataSource(documentUploadInput, dataSourceItem);
            result = valueResolver(defaultValue, value, control);
        }
        else if (control instanceof AudioPlayer){
            AudioPlayer audioPlayer = (AudioPlayer)control;
            // Audio players read their media field by id; the found value is cloned under the
            // control's id instead of being renamed in place.
            SValue value = DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, audioPlayer.getMediaFieldId());
            SValue dataSourceValue = null;
            if (value!=null) {
                dataSourceValue = value.clone(control.getControlId());
            }
            result = valueResolver(defaultValue, dataSourceValue, control);

        }else if (control instanceof VideoPlayer){
            SValue dataSourceValue = DataSourceUtils.getVideoValueFromDatasourceItem((VideoPlayer)control, dataSourceItem);
            result = valueResolver(defaultValue, dataSourceValue, control);
            // After resolution, a player with no media field id uses its configured media URL, and
            // one with no thumbnail field id uses its configured thumbnail URL. These override
            // whatever the resolved value held. Both calls require the resolved value to be an
            // SVideoValue.
            if (StringUtils.isEmpty(((VideoPlayer)control).getMediaFieldId())) {
                ((SVideoValue)result).setPath(((VideoPlayer) control).getMediaUrl());
            }
            if (StringUtils.isEmpty(((VideoPlayer)control).getThumbnailFieldId())) {
                ((SVideoValue)result).setThumbnail(((VideoPlayer) control).getThumbnailUrl());
            }

        }else if (control instanceof VideoInput){
            SValue dataSourceValue = DataSourceUtils.getVideoValueFromDatasourceItem((VideoInput)control, dataSourceItem);
            result = valueResolver(defaultValue, dataSourceValue, control);

        }else if (control instanceof ChartControl){
            SValue dataSourceValue = DataSourceUtils.getValueFromDatasourceItem(dataSourceItem, control);
            if (dataSourceValue != null){
                dataSourceValue.setControlId(control.getControlId());
            }

            result = valueResolver(null, dataSourceValue, control);
        }else if (control instanceof LocationInput){
            // The row value must be an SLocationValue, or the cast throws. The address field and
            // map image field fill the description and path only when they are not marked unused
            // for this row's data source.
            SLocationValue value = (SLocationValue)DataSourceUtils.getValueFromDatasourceItem(dataSourceItem, control);
            if (value != null){
                value.setControlId(control.getControlId());
                LocationInput loc = (LocationInput)control;
                FieldId fieldId = loc.getAddressFieldId();
                if(!fieldId.isDontUse(dataSourceItem.getDataSourceId())){
                    SValue descVal = DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, fieldId.getId());
                    if (descVal != null)
                        value.setDescription(descVal.toString());
                }

                fieldId = loc.getMapImageFieldId();
                if(!fieldId.isDontUse(dataSourceItem.getDataSourceId())){
                    SValue descVal = DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, fieldId.getId());
                    if (descVal != null)
                        value.setPath(descVal.toString());
                }
            }
            result = valueResolver(defaultValue,value, control);
        }else if(control instanceof TableInput){
            STableInputValue dataVal = null;
            // Table rows come from a synchronous child query on the table's own data source,
            // linked to the current row. Without a row, the table falls back to the default or an
            // empty table value.
            if(dataSourceItem != null){
                try{
                    TableInput tableInputControl = ((TableInput)control);
                    List<SnappiiButton> controls = tableInputControl.getControls();
                    SelectDataQuery query = DataSourceUtils.composeChildDataSourceSelectQuery(dataSourceItem, tableInputControl.getDataSourceId());
                    DataSourceSelectResult dsRes = DataSourceManager.getInstance().selectSync(query);

                    dataVal = new STableInputValue(tableInputControl.getControlId());

                    for(DatasourceItem item : dsRes.getItems()){
                        // rows marked as deleted are skipped
                        if(!item.isSnappiiIsDeleted()) {
                            SFormValue val = new SFormValue(tableInputControl.getControlId());
                            for (SnappiiButton tableControl : controls) {
                                SValue ctlVal = createControlValue(tableControl, item);
                                if (ctlVal != null){
                                    ctlVal.setControlId(tableControl.getControlId());
                                    val.addControlValue(ctlVal);
                                }
                            }
                            val.setDatasourceItem(item);
                            dataVal.add(val);
                        }
                    }
                    // Runs after every row is added, so calculated table fields see all rows.
                    TableUtils.fullRecalculateTableRows(dataVal, tableInputControl);

                }catch(Exception ex){
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
            result = valueResolver(defaultValue, dataVal, control);
        }else if(control instanceof MultipleChoiceList){
            MultipleChoiceList multipleChoiceList = (MultipleChoiceList)control;
            SListValue dataVal = null;
            SValue dataSourceValue = DataSourceUtils.getValueFromDatasourceItem(dataSourceItem, control);
            if(dataSourceValue != null && StringUtils.isNotEmpty(dataSourceValue.getTextValue())){
                dataVal = getSListValue(multipleChoiceList);
                // The stored text is a comma-separated list of selections: "a, b,,c" becomes [a,
                // b, c] because results are trimmed and empty pieces dropped. Empty or missing
                // text leaves dataVal null so the default path is used.
                List<String> selrows = Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().split(dataSourceValue.getTextValue()));
                dataVal.setData(selrows);
                dataVal.setEmpty(false);
            }
            result = valueResolver(defaultValue, dataVal, control);
        }
        else if(control instanceof Label){
            SValue value = DataSourceUtils.getValueFromDatasourceItem(dataSourceItem, control);
            if (value!=null) {
                value.setControlId(control.getControlId());
            }
            // A label bound to a location field shows the location as text, so its value is
            // replaced by a plain text value carrying the same control id.
            if (value instanceof SLocationValue){
                // location values are shown as plain text
                SLocationValue locationValue = (SLocationValue)value;
                value = new SValue(control.getControlId());
                value.setTextValue(locationValue.toString());
            }
            result = valueResolver(defaultValue, value, control);
        } else if(control instanceof VideoButton){
            SValue value = DataSourceUtils.getValueFromDatasourceItem(dataSourceItem, control);
            if(value != null) {
                value.setControlId(control.getControlId());
                // The stored URL is reduced to a video id, matching the id that createNewSValue
                // takes from configuration.
                value.setTextValue(VideoButton.getVideoIdFromUrl(value.getTextValue()));
            }
            result = valueResolver(defaultValue, value, control);
        }else if(control instanceof PDFViewerControl){
            SValue value = DataSourceUtils.getValueFromDatasourceItem(dataSourceItem, control);
            SWebViewValue res = null;
            // A PDF viewer value is built only when the row has a value for the field; its text
            // becomes the PDF URL. Without one, createNewSValue uses the configured URL.
            if(value != null){
                res = new SWebViewValue(control.getControlId());
                res.setPDFViewer(true);
                res.setUrl(value.getTextValue());
            }
            result = valueResolver(defaultValue, res, control);
        }else if(control instanceof BrowserButton) {
            BrowserButton bb = (BrowserButton)control;
            SWebViewValue res = null;
            SValue valueUrl = DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, bb.getUrlFieldId());
            SValue valueHTML = DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, bb.getHtmlFieldId());
            // A row value is built when either HTML or URL is found. Zip, code source, index path
            // and new-tab settings always come from configuration. With neither field found, res
            // stays null and the value comes from static config.
            if(valueHTML != null || valueUrl != null){
                res = new SWebViewValue(control.getControlId());
                if (valueHTML != null)
                    res.setHtml(valueHTML.getTextValue());
                if (valueUrl != null)
                    res.setUrl(valueUrl.getTextValue());
                res.setZipFileUrl(bb.getZipFileUrl());
                res.setCodeSource(bb.getCodeSource());
                res.setIndexPath(bb.getIndexPath());
                res.setNewWebTab(bb.isNewWebTab());
            }
            result = valueResolver(null, res, control);
        }else if(control instanceof MapButton) {
            MapButton mb = (MapButton)control;
            SLocationValue valueLocation = (SLocationValue)DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, mb.getLocationFieldId());

            SLocationListValue value ;
            // The map shows one location. It is taken from the row, with the pin text field as its
            // description when present; otherwise it falls back to the location configured on the
            // button.
            if (valueLocation != null) {
                SValue valueText = DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, mb.getPinFieldId());
                if (valueText != null) {
                    valueLocation.setDescription(valueText.getTextValue());
                }
                value = new SLocationListValue(control.getControlId());
                List<SLocationValue> res = new ArrayList<>();
                res.add(valueLocation);
                value.setData(res);
            } else {
                value = new SLocationListValue(control.getControlId());
                List<SLocationValue> res = new ArrayList<>();
                res.add(mb.getLocation());
                value.setData(res);
            }
            result = valueResolver(null, value, control);

        } else if(control instanceof PdfFormControl) {
            PdfFormControl pfc = (PdfFormControl)control;
            SPdfFormValue value = new SPdfFormValue();
            value.setControlId(control.getControlId());

            // With a URL field configured, the path comes from the row and becomes null if the
            // field has no value. Otherwise the configured template is used.
            if(StringUtils.isNotBlank(pfc.getPdfUrlFieldId())){
                SValue urlValue = DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, pfc.getPdfUrlFieldId());
                value.setPath(urlValue != null ? urlValue.getTextValue() : null);
            }else
            {
                value.setPath(pfc.getPdfFormTemplate());
            }

            result = value;
        }else if (control instanceof UniversalFormControl && ((UniversalFormControl)control).getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW ) {
            UniversalFormControl formControl = (UniversalFormControl)control;
            SFormValue value = new SFormValue(control.getControlId());
            // The embedded form gets a new empty item linked to the current row as its parent, so
            // a submission can tie the new or updated record to that row. The mode numbers match
            // createNewSValue.
            value.setDatasourceItem(DatasourceItem.createEmpty());
            value.getDatasourceItem().setParentItem(dataSourceItem);

            FormAction dsAction = formControl.getDataSourceAction();
            if (dsAction != null) {
                switch (dsAction.getSubmissionType()){
                    case UPDATE:
                        value.setMode(2);
                        break;
                    case ADD:
                        value.setMode(1);
                        break;
                    default:
                        break;
                }
            }

            result = value;
        } else if(control instanceof PDFButton) {
            PDFButton pb = (PDFButton)control;
            SPdfButtonValue value = new SPdfButtonValue(control.getControlId());
            // The PDF URL comes from the row when there is one and the field is in use; otherwise
            // the configured URL is used. The configured image is the not-loaded image, and the
            // second image URL is the loaded image.
            if(dataSourceItem!= null && !pb.getFieldId().isDontUse()){
                SValue urlValue = DataSourceUtils.getValueFromDSByFiledId(dataSourceItem, pb.getFieldId().getId());
                value.setPdfUrl(urlValue != null ? urlValue.getTextValue() : null);
            } else {
                value.setPdfUrl(pb.getUrl());
            }
            value.setPath(control.getImageUrl());
            value.setTextValue(control.getTitle());
            value.setNotLoadedImageUrl(control.getImageUrl());
            value.setLoadedImageUrl(pb.getImageUrl2());
            result = value;
        } else if (control instanceof ScannerDetailControl) {
            // Scanner details start from the configured QR content and camera choice, with actions
            // shown.
            SScannerDetailValue value = new SScannerDetailValue();
            value.setControlId(control.getControlId());
            value.setContent(((ScannerDetailControl)control).getQrCodeContent());
            value.setUseFrontCamera(((ScannerDetailControl)control).isUseFrontCamera());
            value.setNotShowActions(false);
            result = value;
        } else {
            // Controls with no data-source mapping go straight to createNewSValue, since both
            // other inputs are null.
            result = valueResolver(null, null, control);
        }
        return result;
    }


    /**
     * Applies the precedence used by createControlValue: data source value first, then default,
     * then a newly created value. The result can still be null when createNewSValue has no branch
     * for the control.
     */
    private SValue valueResolver(SValue defaultValue, SValue dataSourceValue, SnappiiButton control){
        SValue result;
        if (dataSourceValue != null){
            result = dataSourceValue;
        }else if (defaultValue != null){
            result = defaultValue;
        }else{
            result = createNewSValue(control);
        }
        return result;
    }

}
