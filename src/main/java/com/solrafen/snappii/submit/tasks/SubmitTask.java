/*
 * Base for submit tasks: it holds the form value, plus the result and success flag that a
 * subclass's run sets, and gives access to the app-wide requestor. Callers call run and then read
 * getResult and isSuccessfullyFinished. Before run, or if run sets nothing, these are null and
 * false. Reports default to an empty list and hasReports to false unless a subclass overrides
 * them.
 */
package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;

import java.util.Collections;
import java.util.List;

public abstract class SubmitTask {

    public interface Callback {
        void allow();
        void cancelled();
    }


    private ActionResult actionResult;

    private SFormValue formValue;

    /**
     * Stays false until a subclass calls setSuccessfullyFinished, so a task that was never run
     * reads as unfinished.
     */
    private boolean isSuccessfullyFinished = false;


    public SubmitTask(SFormValue formValue) {
        this.formValue = formValue;
    }

    protected SFormValue getFormValue() {
        return formValue;
    }

    public abstract void run();

    public ActionResult getResult() {
        return actionResult;
    }

    protected void setActionResult(ActionResult result) {
        this.actionResult = result;
    }

    public boolean isSuccessfullyFinished() {
        return isSuccessfullyFinished;
    }

    protected void setSuccessfullyFinished(boolean isSuccessfullyFinished) {
        this.isSuccessfullyFinished = isSuccessfullyFinished;
    }

    public boolean hasReports() {
        return false;
    }

    public List<SharedReport> getReports() {
        // Collections.emptyList is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    public NewSnappiiRequestor getRequestor() {
        // Fetched from SnappiiApplication on every call rather than stored in the task.
        return SnappiiApplication.getRequestor();
    }

}
