/*
 * Holds the state of a scanned QR coupon and parses it from a JSON response. The state covers
 * content, decoded content, redeem flag, scan counts, tag, image flag and two URLs.
 * getCouponFromString expects a top-level object whose qrCode member is an object, and reads each
 * field through QRCodeUtils.getFieldByName. getDateFromCouponString turns the coupon's compact
 * date strings into Date values and falls back to the current time. The parser never fills url and
 * couponUrl; only their setters do.
 */
package com.solrafen.snappii.network.transferobjects;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.utils.QRCodeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class QRCodeCoupon {

    private static final String TAG = QRCodeCoupon.class.getName();

    private String showQRCodeImage = "";
    /**
     * Both counts start at 0 and stay there when the JSON value is not a number.
     */
    private int scanCount;
    private int scansToUnlock;
    private String content = "";
    private String redeemed = "";
    private String tag = "";
    private String decodedContent = "";
    private String url = "";
    private String couponUrl = "";

    @Override
    public String toString() {
        // Lists only the content and URL fields, leaving out the counts and flags.
        return "content: " + content + " decodedContent: " + decodedContent + ", url: "
                + url + ", contentUrl: " + couponUrl;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public int getScanCount() {
        return scanCount;
    }

    public void setShowQRCodeImage(String showQRCodeImage) {
        this.showQRCodeImage = showQRCodeImage;
    }

    public String getShowQRCodeImage() {
        return showQRCodeImage;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setDecodedContent(String decodedContent) {
        this.decodedContent = decodedContent;
    }

    public String getDecodedContent() {
        return decodedContent;
    }

    public void setScansToUnlock(int scansToUnlock) {
        this.scansToUnlock = scansToUnlock;
    }

    public int getScansToUnlock() {
        return scansToUnlock;
    }

    public void setRedeemed(String redeemed) {
        this.redeemed = redeemed;
    }

    public String getRedeemed() {
        return redeemed;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * If the qrCode member is missing, get returns null and the chained call throws; the outer
     * catch turns this into a logged null result. Malformed JSON also ends in null. Each count has
     * its own inner catch, so a bad scanCount does not stop scansToUnlock or the later string
     * fields from being read.
     */
    public static QRCodeCoupon getCouponFromString(String jsonStr) {
        QRCodeCoupon coupont = null;
        try {
            JsonParser parser = new JsonParser();
            JsonElement main = parser.parse(jsonStr);
            JsonObject qrCodes = main.getAsJsonObject();
            JsonObject qrCoupon = qrCodes.get("qrCode").getAsJsonObject();
            coupont = new QRCodeCoupon();
            coupont.setContent(QRCodeUtils.getFieldByName(qrCoupon, "content"));
            coupont.setDecodedContent(QRCodeUtils.getFieldByName(qrCoupon, "decodedContent"));
            coupont.setRedeemed(QRCodeUtils.getFieldByName(qrCoupon, "redeemed"));
            try {
                coupont.setScanCount(Integer.parseInt(QRCodeUtils.getFieldByName(qrCoupon, "scanCount")));
            } catch (NumberFormatException nfe) {
                // non-numeric value keeps the default count
            }
            try {
                coupont.setScansToUnlock(Integer.parseInt(QRCodeUtils.getFieldByName(qrCoupon, "scansToUnlock")));
            } catch (NumberFormatException nfe) {
                // non-numeric value keeps the default count
            }
            coupont.setShowQRCodeImage(QRCodeUtils.getFieldByName(qrCoupon, "showQRCodeImage"));
            coupont.setTag(QRCodeUtils.getFieldByName(qrCoupon, "tag"));
        } catch (Exception e) {
            Log.e(TAG, "On parse coupon response. String: " + jsonStr, e);
            // Resetting to null discards a partly filled coupon, so the method returns either a
            // fully read coupon or null, never one with only some fields set.
            coupont = null;
        }

        return coupont;
    }

    /**
     * A string that contains 'Z' is read as year-month-day, a literal T, hour-minute-second and a
     * literal Z, in UTC. Any other string is read as an eight-digit year-month-day.
     */
    public static Date getDateFromCouponString(String dateString) {
        Date result = null;
        try {
            String formatStringWithTT = "yyyyMMdd'T'HHmmss'Z'";
            String formatString = "yyyyMMdd";
            SimpleDateFormat formatter = new SimpleDateFormat(formatStringWithTT);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (dateString.indexOf('Z') < 0) {
                // This replacement formatter does not get the UTC zone, so a date-only string is
                // read as midnight in the device's default time zone.
                formatter = new SimpleDateFormat(formatString);
            }
            result = formatter.parse(dateString);
        } catch (Exception e) {
            Log.e(TAG, "On date parsing. Date: " + dateString, e);
            result = Calendar.getInstance().getTime();
        }
        return result;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setCouponUrl(String couponUrl) {
        this.couponUrl = couponUrl;
    }

    public String getCouponUrl() {
        return couponUrl;
    }

}
