package com.solrafen.snappii.values;

/**
 * A community question: its text is the question, and its id selects the responses.
 */
public class SResponseValue extends SValue {

    private int questionId;

    public SResponseValue() {
    }

    protected final void copyTo(SResponseValue other) {
        super.copyTo(other);
        other.questionId = questionId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    @Override
    public SResponseValue clone(String newControlId) {
        SResponseValue cloned = new SResponseValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
