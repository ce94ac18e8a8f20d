/*
 * Error payload that adds disk details to the base message and root-cause text: a disk count, a
 * disk size, an aggregate name and a flag saying whether that aggregate is new.
 */
package com.soltevo.oncloud.rs.common.exception;

import com.soltevo.oncloud.rest.common.model.Capacity;

public class AdditionalDisksShouldBeAddedResponse extends ErrorResponse {

    private final int numOfDisks;
    private final Capacity diskSize;
    private final String aggregateName;
    private final boolean newAggregate;

    /**
     * The message and cause go to the base class, which keeps only the cause's root message; the
     * four disk values are stored as given and cannot change after construction.
     */
    public AdditionalDisksShouldBeAddedResponse(int numOfDisks, Capacity diskSize, String aggregateName,
                                                boolean newAggregate, String message, Throwable cause) {
        super(message, cause);
        this.numOfDisks = numOfDisks;
        this.diskSize = diskSize;
        this.aggregateName = aggregateName;
        this.newAggregate = newAggregate;
    }

    public int getNumOfDisks() {
        return numOfDisks;
    }

    public Capacity getDiskSize() {
        return diskSize;
    }

    public String getAggregateName() {
        return aggregateName;
    }

    public boolean isNewAggregate() {
        return newAggregate;
    }

}
