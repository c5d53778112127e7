/*
 * Plain holder for purchase settings: a free-submission limit and its rate, a registration flag,
 * and strings for ad removal and for monthly and yearly subscriptions. Nothing here validates or
 * derives values; callers set and read each field through its accessors.
 */
package com.solrafen.snappii.iap;

public class PurchaseConfig {
    /**
     * Known values for freeSubmissionRate. The setter accepts any String, so these values are not
     * enforced here.
     */
    public final static String EVER_SUBMISSION_RATE = "Ever";
    public final static String DAYLY_SUBMISSION_RATE = "Day";
    public final static String MONTHLY_SUBMISSION_RATE = "Month";

    /**
     * Boxed Integer, so it stays null until set, unlike the primitive boolean field, which starts
     * as false.
     */
    private Integer maxFreeSubmissions;
    private String freeSubmissionRate;

    private boolean enforceRegistration;//true / false (default)

    private String adRemovalProductId;

    private String monthlySubscription;
    private String yearlySubscription;

    public void setMaxFreeSubmissions(Integer maxFreeSubmissions) {
        this.maxFreeSubmissions = maxFreeSubmissions;
    }

    public Integer getMaxFreeSubmissions() {
        return maxFreeSubmissions;
    }

    public void setFreeSubmissionRate(String freeSubmissionRate) {
        this.freeSubmissionRate = freeSubmissionRate;
    }

    public String getFreeSubmissionRate() {
        return freeSubmissionRate;
    }

    public void setEnforceRegistration(boolean enforceRegistration) {
        this.enforceRegistration = enforceRegistration;
    }

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public void setAdRemovalProductId(String adRemovalProductId) {
        this.adRemovalProductId = adRemovalProductId;
    }

    public String getAdRemovalProductId() {
        return adRemovalProductId;
    }

    public String getMonthlySubscription() {
        return monthlySubscription;
    }

    public void setMonthlySubscription(String monthlySubscription) {
        this.monthlySubscription = monthlySubscription;
    }

    public String getYearlySubscription() {
        return yearlySubscription;
    }

    public void setYearlySubscription(String yearlySubscription) {
        this.yearlySubscription = yearlySubscription;
    }
}
