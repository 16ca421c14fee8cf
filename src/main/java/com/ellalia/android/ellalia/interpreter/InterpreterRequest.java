package com.ellalia.android.ellalia.interpreter;

import java.io.Serializable;

/**
 * One row of an interpreter request list. Being Serializable lets it be put into Intent extras and
 * Bundles.
 */
public class InterpreterRequest implements Serializable {
    int requestId;
    String status;
    String country;
    String createdAt;
    int offeredAmount;

    public int getOfferedAmount() {
        return offeredAmount;
    }

    public void setOfferedAmount(int offeredAmount) {
        this.offeredAmount = offeredAmount;
    }

    /**
     * country starts as "" so rows whose reply has no country still hold a non-null value.
     * offeredAmount defaults to 0 and createdAt to null.
     */
    public InterpreterRequest() {
        this.country = "";
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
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

    /**
     * Two rows are the same request when their ids match, so a list that already holds a request
     * does not take it again when it is loaded a second time.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof InterpreterRequest && ((InterpreterRequest) other).requestId == requestId;
    }

    @Override
    public int hashCode() {
        return requestId;
    }
}
