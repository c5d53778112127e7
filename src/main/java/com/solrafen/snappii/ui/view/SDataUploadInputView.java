/*
 * Turns the button into a file-upload control for a data source. createView wires in the
 * requestor, the FileUploadInput config and the data source id. When an activity result arrives
 * for this control id with the other-app key, the returned Uri is resolved to a path and stored on
 * the value. uploadFile then accepts only an XLS-type value whose path contains ".xlsx", sends it
 * through the requestor, shows a toast for success or for each kind of error, and syncs the data
 * source so its listeners refresh.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.UploadDataErrorCode;
import com.solrafen.snappii.network.exceptions.SHttpException;
import com.solrafen.snappii.utils.ResolveFileContentTask;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDataUploadValue;

public class SDataUploadInputView extends SCustomButtonView<SDataUploadValue> implements WaitActivityResult {
    public static final String TAG = SDataUploadInputView.class.getSimpleName();
    /**
     * The key in the result bundle that says how the document was chosen; only
     * KEY_SELECT_OTHER_APP is acted on here.
     */
    public static final String ACTIVITY_RESULT_DOCUMENT_TYPE = "activityResultDocumentType";
    public static final String SELECT_LOCAL = "Select from local storage";
    public static final String KEY_SELECT_LOCAL = "SelectFromLocalStorage";
    public static final String SELECT_OTHER_APP = "Select from another app";
    public static final String KEY_SELECT_OTHER_APP = "SelectFromAnotherApp";
    /**
     * Set only by createView, so the other constructors leave it null and uploadFile then has no
     * requestor.
     */
    private NewSnappiiRequestor requestor;
    private int dataSourceId;
    private FileUploadInput fileInput;

    public SDataUploadInputView(Context context) {
        super(context);
    }

    public SDataUploadInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDataUploadInputView(Context context, ButtonType type) {
        super(context, type);
    }

    public SDataUploadInputView(Context context, ButtonType type, ButtonTheme theme) {
        super(context, type, theme);
    }

    /**
     * Does the same as the base createView, and also stores the requestor, the control config and
     * its data source id, which uploads need.
     */
    public static SDataUploadInputView createView(Context context, FileUploadInput fileInput, NewSnappiiRequestor requestor) {
        ControlType type = fileInput.getControlType();
        SDataUploadInputView view;
        switch (type) {
            case BUTTON_TEXT:
                view = new SDataUploadInputView(context, ButtonType.TEXT_BUTTON, ButtonTheme.getButtonThemeForControl(fileInput));
                break;
            case BUTTON_IMAGE:
                view = new SDataUploadInputView(context, ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + fileInput.getControlType().toString());
        }

        view.requestor = requestor;
        view.fileInput = fileInput;
        view.setDataSourceId(fileInput.getDatasourceId());
        view.setFrame(fileInput.getFrame());
        view.setControlId(fileInput.getControlId());

        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return view;
    }


    @Override
    public SDataUploadValue getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(SDataUploadValue value) {
        super.setValue(value);
    }

    /**
     * Results for other controls are ignored. The method always returns false, even when it
     * handles the result. Any exception, including a missing bundle entry, is logged and dropped.
     */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        String sourceComponentId = bundle.getControlId();
        // Requires controlId to be set, as createView does.
        if (getControlId().equals(sourceComponentId)) {

            try {
                switch (bundle.getResultCode()) {
                    case Activity.RESULT_OK:
                        String activityResultDocumentType = bundle.getBundle().getString(ACTIVITY_RESULT_DOCUMENT_TYPE);

                        if (KEY_SELECT_OTHER_APP.equals(activityResultDocumentType)) {
                            Uri uri = bundle.getData().getData();
                            // The task resolves the picked Uri to a file path, and onPostExecute
                            // stores that path and starts the upload.
                            ResolveFileContentTask contentTask = new ResolveFileContentTask(getContext()) {
                                @Override
                                protected void onPostExecute(String path) {
                                    super.onPostExecute(path);
                                    // Requires a value to have been set through setValue before
                                    // the result arrives.
                                    getValue().setLoadedPath(path);

                                    uploadFile();
                                }
                            };
                            contentTask.execute(new Uri[]{uri});
                        }

                        break;
                    case Activity.RESULT_CANCELED:
                        // A cancelled pick only logs; the value and path stay as they were.
                        Log.e(TAG, "Activity result canceled");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }
        return false;
    }

    public void uploadFile() {
        // Only XLS-type documents whose path contains ".xlsx" are uploaded. For example,
        // "/files/report.xlsx" passes, while "report.xls" or any other document type gets the
        // invalid-format toast.
        if (FileUploadInput.DocumentType.XLS.equals(getValue().getDocumentType())
                 && (getValue().getLoadedPath().contains(".xlsx"))){

        requestor.uploadDataToDatasource(getValue(), getDataSourceId(), new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {

                    Toast.makeText(getContext(), Utils.getLocalString("fileUploadingSuccessMessage",
                            "Your file was uploaded successfully"), Toast.LENGTH_SHORT).show();

                    // Re-syncs the data source so views bound to it can pick up the uploaded rows.
                    DataSourceManager.getInstance().syncDatasourceWithListeners(fileInput.getDatasourceId());
                }

                @Override
                public void onError(Exception ex) {
                    // An SHttpException carrying a service code is mapped to a specific message.
                    // Any other error shows its localized message as is.
                    if (ex instanceof SHttpException) {
                        SHttpException httpException = (SHttpException) ex;
                        if (httpException.getSnappiiCode() != null) {
                            UploadDataErrorCode errorCode = JsonResponseParser.parseUploadDataError((SHttpException) ex);

                            showError(errorCode, ex.getMessage());
                        } else {
                            String toastText = ex.getLocalizedMessage();
                            Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String toastText = ex.getLocalizedMessage();
                        Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else {
            Toast.makeText(getContext(), Utils.getLocalString("errorInvalidFileFormat",
                    "The file format is invalid. Please use excel spreadsheet"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Column errors append the server message after a space, for example the names of the missing
     * columns. The file-format error shows no server text, and unmapped codes get a generic
     * message.
     */
    private void showError(UploadDataErrorCode code, String message){
        String text = "";
        switch (code) {
            case DUBLICATE_COLUMN:
                text = Utils.getLocalString("errorDublicatedColumns",
                        "The file contains duplicated columns: ") + " " + message;
                break;
            case NO_COLUMN:
                text = Utils.getLocalString("errorNotFoundColumns",
                        "The file doesn't contain columns: ") + " " + message;
                break;
            case INCORRECT_FILE_FORMAT:
                text = Utils.getLocalString("errorInvalidFileFormat",
                        "The file format is invalid. Please use excel spreadsheet");
                break;
            case INCORRECT_COLUMN_FORMAT:
                text = Utils.getLocalString("errorInvalidColumnFormat",
                        "The file contains columns with invalid type of data: ") + " " + message;
                break;
            default:
                text = Utils.getLocalString("error", "Unknown error");
                break;
        }
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();

    }


    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Used as the upload target, while the sync after a successful upload reads the id from
     * fileInput again; createView sets both from the same config.
     */
    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }
}
