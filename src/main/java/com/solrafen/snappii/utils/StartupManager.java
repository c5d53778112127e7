/*
 * Turns an intent that arrives with a data URI into an opened form. The app config names the
 * control to use for PDF documents, a form value is built around that control with the incoming
 * file's path as its value, and the result is pushed onto the form manager as coming from an
 * external app. The public static entry points hand each call to a fresh StartupImpl holding the
 * context, intent and requestor, so no state carries over between startups. isCustomStartup
 * reports whether an intent carries such a URI, and doStartup reads that same URI.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class StartupManager {

    private StartupManager() {
        // non instantiable
    }

    /**
     * True only when the intent carries a data URI, which is the file doStartup will try to open;
     * the intent itself must not be null.
     */
    public static boolean isCustomStartup(Intent startupIntent) {
        return startupIntent.getData() != null;
    }

    public static void doStartup(Context context, Intent intent, NewSnappiiRequestor requestor) {
        StartupImpl impl = new StartupImpl(context, intent, requestor);
        impl.doStartup();
    }

    /**
     * Holds the three inputs for one startup so the helper methods can reach them without passing
     * them along.
     */
    private static class StartupImpl {

        private static final String TAG = StartupImpl.class.getSimpleName();

        private Context context;
        private Intent intent;
        private NewSnappiiRequestor requestor;

        public StartupImpl(Context context, Intent intent, NewSnappiiRequestor requestor) {
            this.context = context;
            this.intent = intent;
            this.requestor = requestor;
        }

        /**
         * Does nothing when no config is loaded or no default control is mapped to the PDF MIME
         * type; a form is pushed only if getFormValue built one.
         */
        public void doStartup() {
            if (SnappiiApplication.getConfig() != null) {
                String controlId = SnappiiApplication.getConfig().getDefaultControlForMimeType("application/pdf");
                if (!StringUtils.isEmpty(controlId)) {
                    SnappiiButton controlToStart = SnappiiApplication.getConfig().getControlById(controlId);
                    SFormValue formValue = getFormValue(controlToStart);
                    if (formValue != null) {
                        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.FROM_EXTERNAL_APP);
                    }
                }
            }
        }

        /**
         * Two control kinds are handled, and any other kind leaves formValue null, so nothing is
         * pushed. For a PDF form control the form value takes the wrapper's id, while for a
         * universal form it takes the form's own id and holds the value of its first PDF upload
         * input.
         */
        private SFormValue getFormValue(SnappiiButton controlToStart) {
            SFormValue formValue = null;
            if (controlToStart instanceof PdfFormControl) {
                // The PDF control is wrapped in a container button whose id is the original id
                // plus "editor-container", so "pdf1" becomes "pdf1editor-container"; the wrapper
                // is registered in the control map before the form value is created with that id.
                SnappiiButton wrapper = new SnappiiButton();
                wrapper.setControlId(controlToStart.getControlId() + "editor-container");
                wrapper.setControl(controlToStart);
                wrapper.setAdSettings(controlToStart.getAdSettings());
                SnappiiApplication.getConfig().addControlToControlMap(wrapper);

                SViewFactory factory = new SViewFactory(context, requestor);
                SValue controlValue = factory.createControlValue(
                        SnappiiApplication.getConfig().getControlById(controlToStart.getControlId()), null);

                SFormValue value = new SFormValue(wrapper.getControlId());

                // The wrapper id names the directory used when content must be resolved, and this
                // branch passes an empty extension where the universal branch passes "pdf".
                File fileToOpen = openFile(intent.getData(), wrapper.getControlId(), "");
                if (fileToOpen != null) {
                    String filePath = getPathFromFile(fileToOpen);
                    setValue(controlValue, filePath);

                    value.addControlValue(controlValue);
                    formValue = value;
                } else {
                    Log.e(TAG, "Unable to resolve pdf file to open");
                }
            } else if (controlToStart instanceof UniversalFormControl) {
                DocumentUploadInput inputForPdf = null;
                // Scans pages in order and stops at the first upload input whose document type is
                // PDF; the inner break only leaves the current page, so the check after it is
                // needed to stop scanning the remaining pages.
                for (List<SnappiiButton> formPage : controlToStart.getPages()) {
                    for (SnappiiButton formControl : formPage) {
                        if (formControl instanceof DocumentUploadInput) {
                            if (((DocumentUploadInput) formControl).getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                                inputForPdf = (DocumentUploadInput) formControl;
                                break;
                            }
                        }
                    }
                    if (inputForPdf != null) {
                        break;
                    }
                }
                // A universal form with no PDF upload input has nowhere to put the file, so no
                // form is opened.
                if (inputForPdf == null) {
                    return null;
                }

                SViewFactory factory = new SViewFactory(context, requestor);

                SFormValue value = new SFormValue(controlToStart.getControlId());
                SValue controlValue = factory.createControlValue(
                        SnappiiApplication.getConfig().getControlById(inputForPdf.getControlId()), null);

                File fileToOpen = openFile(intent.getData(), inputForPdf.getControlId(), "pdf");
                if (fileToOpen != null) {
                    String filePath = getPathFromFile(fileToOpen);
                    setValue(controlValue, filePath);

                    value.addControlValue(controlValue);
                    formValue = value;
                } else {
                    Log.e(TAG, "Unable to resolve pdf file to open");
                    return null;
                }
            }
            return formValue;
        }

        /**
         * A null URI yields null. A file URI is used directly unless it points inside the app's
         * data directory; any other scheme is handed to IOUtils.resolveContent with the directory
         * name and extension, and its result is returned as is.
         */
        private File openFile(Uri fileUri, String dir, String ext) {
            if (fileUri == null) {
                return null;
            }
            if ("file".equals(fileUri.getScheme())) {
                File file = new File(fileUri.getPath());
                if (isInAppDataDir(file)) {
                    Log.e(TAG, "Refusing to open file from application data directory");
                    return null;
                }
                return file;
            } else {
                return IOUtils.resolveContent(context, dir, ext, fileUri);
            }
        }

        /**
         * Compares canonical paths, so ".." segments and symbolic links are resolved before the
         * check. Appending the separator keeps a sibling such as "/data/data/appx" from matching a
         * data directory "/data/data/app". If either path cannot be resolved the file is treated
         * as inside, so openFile refuses it.
         */
        private boolean isInAppDataDir(File file) {
            try {
                String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
                String path = file.getCanonicalPath();
                return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }

        private String getPathFromFile(File file) {
            return Uri.fromFile(file).toString();
        }

        /**
         * Only PDF form values and document values receive the path and are marked non-empty; any
         * other value type is left unchanged, though it is still added to the form.
         */
        private void setValue(SValue sValue, String stringValue) {
            if (sValue instanceof SPdfFormValue) {
                ((SPdfFormValue) sValue).setPath(stringValue);
                sValue.setEmpty(false);
            } else if (sValue instanceof SDocumentValue) {
                ((SDocumentValue) sValue).setPath(stringValue);
                sValue.setEmpty(false);
            }
        }
    }
}
