package com.ellalia.android.ellalia.training;

import java.io.Serializable;

/**
 * Holds one training request row. Rows are equal when their ids are, so list lookups find a
 * request loaded earlier.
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

    /**
     * Two rows are the same request when their ids match, so a list that already holds a request
     * does not take it again when it is loaded a second time.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TrainingRequest && ((TrainingRequest) other).requestId == requestId;
    }

    @Override
    public int hashCode() {
        return requestId;
    }
}
