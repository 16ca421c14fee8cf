/*
 * Holds the fields of one translation request for the request list screens. Loading code builds an
 * instance through the setters while it parses a server result item. Same-package code, such as
 * the rejected-request adapter, reads fields like createdAt and rejectReason directly, because
 * several fields have setters but no getters.
 */
package com.ellalia.android.ellalia.translation;

public class TranslationRequest {
    String rejectReason;
    String createdAt;
    int id;
    String category;
    /**
     * Keeps the raw delivery_date string from the server; nothing in this class parses it.
     */
    String deliveryDate;
    String sourceFileUrl;
    String languages;
    String status;
    boolean legal;
    String translatedFileUrl;
    /**
     * Stays 0 when a server item has no offered_amount key, because the loader sets it only when
     * that key is present.
     */
    int offeredAmount;

    public int getOfferedAmount() {
        return offeredAmount;
    }

    public void setOfferedAmount(int offeredAmount) {
        this.offeredAmount = offeredAmount;
    }

    public String getTranslatedFileUrl() {
        return translatedFileUrl;
    }

    public void setTranslatedFileUrl(String translatedFileUrl) {
        this.translatedFileUrl = translatedFileUrl;
    }

    public boolean isLegal() {
        return legal;
    }

    public void setLegal(boolean legal) {
        this.legal = legal;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getSourceFileUrl() {
        return sourceFileUrl;
    }

    public void setSourceFileUrl(String sourceFileUrl) {
        this.sourceFileUrl = sourceFileUrl;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
