/*
 * Fills form fields from a device contact. execute registers a request code for this control on
 * ActivityResultBus and opens the system contact picker. onActivityResult then reads the picked
 * contact and writes values into the views whose ids match the button's fields. pickContact runs
 * several ContactsContract queries keyed by the contact id and collects the answers into a map
 * keyed by the PERSON_* tags, which the fields' formulas are looked up in. setViews must supply
 * the target views before the result arrives.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectContactListener implements Executor, WaitActivityResult {
    private String controlId;
    /**
     * Target views supplied by setViews. They are cleared after a matching result is applied, and
     * also when a result for another control arrives.
     */
    private List<SView> views;
    private Context context;

    /**
     * Map keys for contact data. A field formula is used as the key verbatim, so it must equal one
     * of these strings exactly. Any other formula yields a null text value.
     */
    public final static String PERSON_FIRST_NAME = "<personFirstName>";
    public final static String PERSON_MIDDLE_NAME = "<personMiddleName>";
    public final static String PERSON_LAST_NAME = "<personLastName>";
    public final static String PERSON_MOBILE_PHONE = "<personMobilePhoneNumber>";
    public final static String PERSON_PHONE = "<personPhoneNumber>";
    public final static String PERSON_FAX_NUMBER = "<personFaxNumber>";
    public final static String PERSON_EMAIL = "<personEmail>";
    public final static String PERSON_STREET_ADDRESS = "<personStreetAddress>";
    public final static String PERSON_CITY = "<personCity>";
    public final static String PERSON_COUNTRY = "<personCountry>";
    public final static String PERSON_ORGANIZATION = "<personOrganization>";
    public final static String PERSON_HOME_PAGE = "<personHomePage>";


    public SelectContactListener(Context context, String controlId) {
        this.controlId = controlId;
        this.context = context;
    }

    @Override
    public void execute() {
        // The bundle carries controlId so that the result can be matched back to this listener
        // through the request code.
        SBundle bundle = new SBundle(controlId);
        int resultCode = ActivityResultBus.getInstance().generateRequestCode(bundle);

        // The pick action on Contacts.CONTENT_URI returns a contact URI whose last path segment is
        // the contact id that pickContact queries by.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        ((Activity) context).startActivityForResult(intent, resultCode);
    }

    @Override
    public boolean onActivityResult(SBundle context) {

        if (controlId.equals(context.getControlId())) {
            // A cancelled pick returns before views is cleared, so the same views remain for a
            // later pick.
            if (context.getResultCode() != Activity.RESULT_OK) {
                return true;
            }

            Map<String, String> contactInformation = pickContact(context.getData());
            SelectContactButton button = (SelectContactButton) SnappiiApplication.getConfig().getControlById(controlId);

            // Without views nothing can be written, and the early return also leaves views
            // unchanged.
            if (views == null) {
                return true;
            }

            // For each configured field, only the first view whose control id equals the field id
            // receives the value, because of the break. A field with no matching view is skipped.
            for (SelectContactButton.FieldValue filed : button.getFields()) {
                for (SView view : views) {
                    if (filed.getFieldId().equals(view.getControlId())) {
                        SValue value = new SValue();
                        value.setTextValue(contactInformation.get(filed.getFormula()));
                        view.setValue(value);
                        break;
                    }
                }
            }
        }

        // Clearing views means a later result needs a fresh setViews call before it can write
        // anything.
        views = null;
        return false;
    }

    /**
     * Builds a tag-to-value map for the picked contact. If the contact lookup finds no row, the
     * map comes back empty. Any exception is logged and the entries gathered so far are still
     * returned. Every cursor that was opened is closed in the finally block.
     */
    private Map<String, String> pickContact(Intent data) {
        if (context == null) {
            return null;
        }
        Cursor cursor = null;
        Cursor cursorPhone = null;
        Cursor cursorEmail = null;
        Cursor cursorPostal = null;
        Cursor cursorName = null;
        Cursor cursorOrg = null;
        Cursor cursorWebPage = null;

        Map<String, String> result = new HashMap<String, String>();

        try {
            Uri contactData = data.getData();
            // The contact id becomes the selection argument of every later Data query.
            String contact_id = contactData.getLastPathSegment();
            cursor = context.getContentResolver().query(contactData, null, null, null, null);
            if (cursor.moveToFirst()) {
                //PERSON_ORGANIZATION
                cursorOrg = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.CommonDataKinds.Organization.MIMETYPE + "= ?",
                        new String[]{contact_id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                        null);

                // Only the first organization row is used.
                if (cursorOrg.moveToNext()) {
                    result.put(PERSON_ORGANIZATION, cursorOrg.getString(cursorOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));
                }
                //PERSON_NAME
                cursorName = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "= ?",
                        new String[]{contact_id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                        null);

                // Every structured-name row is read, so with several rows the last one's names
                // overwrite the earlier ones.
                while (cursorName.moveToNext()) {
                    result.put(PERSON_FIRST_NAME, cursorName.getString(cursorName.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                    result.put(PERSON_MIDDLE_NAME, cursorName.getString(cursorName.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
                    result.put(PERSON_LAST_NAME, cursorName.getString(cursorName.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                }
                //PERSON_HOME_PAGE
                cursorWebPage = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " =? AND " + ContactsContract.CommonDataKinds.Website.MIMETYPE + "= ?",
                        new String[]{contact_id, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
                        null);

                // Only the first website row is used.
                if (cursorWebPage.moveToNext()) {
                    result.put(PERSON_HOME_PAGE, cursorWebPage.getString(cursorWebPage.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA)));
                }


                // HAS_PHONE_NUMBER is read as a string and compared with "1", so the phone query
                // runs only for contacts that have a number.
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                //PERSON_PHONE,  PERSON_MOBILE_PHONE, PERSON_FAX_NUMBER
                if (hasPhone.equals("1")) {
                    cursorPhone = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contact_id}, null);
                    // Each phone row is examined, and a later row of the same kind overwrites an
                    // earlier one. Mobile numbers go to PERSON_MOBILE_PHONE and home numbers to
                    // PERSON_PHONE. The three fax types share PERSON_FAX_NUMBER, and all other
                    // types are ignored.
                    while (cursorPhone.moveToNext()) {
                        String phoneStr = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = cursorPhone.getInt(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                result.put(PERSON_MOBILE_PHONE, phoneStr);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                result.put(PERSON_PHONE, phoneStr);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                result.put(PERSON_FAX_NUMBER, phoneStr);
                                break;
                        }
                    }
                }
                //PERSON_EMAIL
                cursorEmail = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{contact_id}, null);

                // Only the first email row is used.
                if (cursorEmail.moveToNext()) {
                    result.put(PERSON_EMAIL,
                            cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                }
                //PERSON_ADDRESSES
                cursorPostal = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                        new String[]{contact_id}, null);
                // Street, city and country all come from the first postal address row.
                if (cursorPostal.moveToNext()) {
                    result.put(PERSON_STREET_ADDRESS,
                            cursorPostal.getString(cursorPostal.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
                    result.put(PERSON_CITY,
                            cursorPostal.getString(cursorPostal.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
                    result.put(PERSON_COUNTRY,
                            cursorPostal.getString(cursorPostal.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.toString());
        } finally {
            // Cursors that were never opened stay null and are skipped here.
            if (cursor != null) {
                cursor.close();
            }
            if (cursorPhone != null) {
                cursorPhone.close();
            }
            if (cursorEmail != null) {
                cursorEmail.close();
            }
            if (cursorPostal != null) {
                cursorPostal.close();
            }
            if (cursorName != null) {
                cursorName.close();
            }
            if (cursorOrg != null) {
                cursorOrg.close();
            }
            if (cursorWebPage != null) {
                cursorWebPage.close();
            }
        }

        return result;
    }

    /**
     * Must be called before the picker returns, otherwise onActivityResult finds no views to fill.
     */
    public void setViews(List<SView> views) {
        this.views = views;
    }
}
