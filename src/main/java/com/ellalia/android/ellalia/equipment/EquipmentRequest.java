/*
 * Holds one equipment request as a serializable bean. EquipmentViewActivity fills its id, status,
 * offer amount, creation time and country from each JSON row, and EquipmentResultAdapter reads
 * them back to build a list item. Identity rests on requestId alone, which lets the shared status
 * lists skip rows they already hold.
 */
package com.ellalia.android.ellalia.equipment;

import java.io.Serializable;

public class EquipmentRequest implements Serializable {
    /**
     * These fields are package-private, so classes in this package can read them directly. The
     * adapter reads createdAt and requestId this way, and createdAt has a setter but no getter.
     */
    String status,languageSets,address,eventTimeFrom,eventDateFrom, country,eventTimeTo,eventDateTo,createdAt,hint;
    /**
     * offerAmount keeps its default 0 when a row carries no offered_amount, because the loader
     * sets it only when that key is present.
     */
    int requestId, numHeadsets,numSpeakers,numMicrophones,offerAmount;

    /**
     * Only hint, numHeadsets, numSpeakers and numMicrophones get values here. Other Strings stay
     * null and offerAmount stays 0 until set.
     */
    public EquipmentRequest(){

        hint = "";
        numHeadsets = 0;
        numSpeakers = 0;
        numMicrophones = 0;
    }

    public String getLanguageSets() {
        return languageSets;
    }

    public void setLanguageSets(String languageSets) {
        this.languageSets = languageSets;
    }

    public String getEventTimeFrom() {
        return eventTimeFrom;
    }

    public void setEventTimeFrom(String eventTimeFrom) {
        this.eventTimeFrom = eventTimeFrom;
    }

    public String getEventDateTo() {
        return eventDateTo;
    }

    public void setEventDateTo(String eventDateTo) {
        this.eventDateTo = eventDateTo;
    }

    public String getEventTimeTo() {
        return eventTimeTo;
    }

    public void setEventTimeTo(String eventTimeTo) {
        this.eventTimeTo = eventTimeTo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getNumHeadsets() {
        return numHeadsets;
    }

    public void setNumHeadsets(int numHeadsets) {
        this.numHeadsets = numHeadsets;
    }

    public int getNumSpeakers() {
        return numSpeakers;
    }

    public void setNumSpeakers(int numSpeakers) {
        this.numSpeakers = numSpeakers;
    }

    public int getNumMicrophones() {
        return numMicrophones;
    }

    public void setNumMicrophones(int numMicrophones) {
        this.numMicrophones = numMicrophones;
    }

    public String getEventDateFrom() {
        return eventDateFrom;
    }

    public void setEventDateFrom(String eventDateFrom) {
        this.eventDateFrom = eventDateFrom;
    }

    public int getOfferAmount() {
        return offerAmount;
    }

    public void setOfferAmount(int offerAmount) {
        this.offerAmount = offerAmount;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Two rows are the same request when their ids match, so a list that already holds a request
     * does not take it again when it is loaded a second time.
     */
    @Override
    public boolean equals(Object other) {
        // Status, country and every other field are ignored, so an object with id 7 and status New
        // equals one with id 7 and status Approved.
        return other instanceof EquipmentRequest && ((EquipmentRequest) other).requestId == requestId;
    }

    @Override
    public int hashCode() {
        // Returning the id itself keeps hashCode in step with equals, because equal ids give equal
        // hash codes.
        return requestId;
    }
}
