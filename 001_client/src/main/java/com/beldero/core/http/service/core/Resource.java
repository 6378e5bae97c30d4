package com.beldero.core.http.service.core;

import com.beldero.core.support.constraint.Nullable;

/** A resource held by a resource service. */
public interface Resource {

    /** @return the identifier of the resource, null until the service has stored it */
    @Nullable String getId();

    /** @return the version of the resource, null when unknown */
    @Nullable Long getVersion();
}
