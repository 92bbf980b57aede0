package com.moengage.core.model;

/**
 * Names external integration partners; SEGMENT is the only one defined.
 */
public enum IntegrationPartner {

    /*
     * Segment.com integration partner
     */
    SEGMENT
}
