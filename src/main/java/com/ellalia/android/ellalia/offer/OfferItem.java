/*
 * Plain holder that is filled through setters and read through getters. Every field, including the
 * amount and the dates, is kept as a String exactly as it was set.
 */
package com.ellalia.android.ellalia.offer;

/**
 * One translation offer waiting for the customer's answer, with the customer's saved shipping
 * address and country. legal holds is_legal as "true" or "false".
 */
public class OfferItem {
    /**
     * The fields are package-private, so classes in this package can read them directly, including
     * shippingAddress and documentType, which have no getters.
     */
    String languages, requestId, shippingAddress, legal, offeredAmount, countryCode, createdAt, deliveryDate, documentType;

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * legal is a String, so callers compare it with "true" rather than testing a boolean.
     */
    public String getLegal() {
        return legal;
    }

    public void setLegal(String legal) {
        this.legal = legal;
    }

    public String getOfferedAmount() {
        return offeredAmount;
    }

    public void setOfferedAmount(String offeredAmount) {
        this.offeredAmount = offeredAmount;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }
}
