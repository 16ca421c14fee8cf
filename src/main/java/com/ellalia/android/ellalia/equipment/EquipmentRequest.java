package com.ellalia.android.ellalia.equipment;

import java.io.Serializable;

/**
 * Plain holder for one request. Serializable, so it can be passed through an Intent or a Bundle.
 */
public class EquipmentRequest implements Serializable {
    /**
     * The adapter reads these package-private fields directly. createdAt has no getter and must be
     * set before a row is drawn, and status must be non-null for getView.
     */
    String status,code,label,reference,note, country,region,remark,createdAt,hint;
    int requestId, priority,sequence,count,offerAmount;

    /**
     * Only hint and the counters get values here. Other Strings stay null and offerAmount stays 0
     * until set.
     */
    public EquipmentRequest(){

        hint = "";
        priority = 0;
        sequence = 0;
        count = 0;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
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
        return other instanceof EquipmentRequest && ((EquipmentRequest) other).requestId == requestId;
    }

    @Override
    public int hashCode() {
        return requestId;
    }
}
