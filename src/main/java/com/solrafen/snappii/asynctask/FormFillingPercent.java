/*
 * Computes in the background what percentage of the required form inputs are filled, and writes it
 * into a view as text such as 66%.
 */
package com.solrafen.snappii.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class FormFillingPercent extends AsyncTask<String, Void, Integer> {

    private List<SnappiiButton> buttons;
    private TextView percentView;
    private SFormValue formValue;

    public FormFillingPercent(List<SnappiiButton> buttons, SFormValue formValue, TextView percentView) {
        super();
        this.buttons = buttons;
        this.percentView = percentView;
        this.formValue = formValue;
    }

    @Override
    protected Integer doInBackground(String... strings) {
        int requiredFields = 0;
        int filledRequiredFields = 0;
        SnappiiButton button;

        // Only FormInput buttons marked required count, and only when the form holds an enabled
        // value for that control. Disabled or missing values are left out of both totals.
        for (int i = 0; i < buttons.size(); i++) {
            button = buttons.get(i);
            if (button instanceof FormInput){
                FormInput formInput = (FormInput) button;
                if(formInput != null && formInput.isRequired()) {
                    SValue value = formValue.getValueByControlId(button.getControlId());
                    if(value != null && value.isEnabled()) {
                        ++requiredFields;
                        if(!value.isEmpty()) {
                            ++filledRequiredFields;
                        }
                    }
                }
            }
        }

        Integer percent;
        try {
            // Integer division rounds down: 2 filled of 3 required gives 200 / 3 = 66. With no
            // required fields, the form counts as 100 percent complete.
            percent = requiredFields == 0 ? 100 : (filledRequiredFields * 100 / requiredFields);
        } catch (java.lang.ArithmeticException e){
            percent = 0;
        }
        return percent;
    }

    @Override
    protected void onPostExecute(Integer percent) {
        super.onPostExecute(percent);
        // Without a view, the computed percent is dropped.
        if(percentView != null){
            percentView.setText(String.valueOf(percent) + "%");
        }

    }
}
