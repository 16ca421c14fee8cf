package com.ellalia.android.ellalia.training;

import java.io.Serializable;

/**
 * Holds one training request row. equals and hashCode come from Object, so list lookups match only
 * the same instance.
 */
public class TrainingRequest implements Serializable{

    int requestId;
    String trainingType,month;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getTrainingType() {
        return trainingType;
    }

    public void setTrainingType(String trainingType) {
        this.trainingType = trainingType;
    }
}
