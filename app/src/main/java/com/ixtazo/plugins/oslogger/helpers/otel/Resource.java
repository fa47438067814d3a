/*
 * Attributes that describe where a batch of logs comes from, such as service version and tenant
 * key, with a count of attributes left out.
 */
package com.ixtazo.plugins.oslogger.helpers.otel;

import java.util.List;

public class Resource {
    private final List<Attribute> attributes;
    private final int droppedAttributesCount;

    public Resource(List<Attribute> attributes, int droppedAttributesCount) {
        this.attributes = attributes;
        this.droppedAttributesCount = droppedAttributesCount;
    }
}
