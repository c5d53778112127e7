/*
 * A plain holder of a review list, an average rating and a total count, filled only through
 * setters.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.network.transferobjects.Review;

import java.util.List;

public class BusinessReviews {
    private List<Review> reviews;
    private double averageRating;
    /**
     * Set separately from the list, so it can differ from the number of reviews held.
     */
    private int totalReviews;

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }
}
