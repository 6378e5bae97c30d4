package com.beldero.core.http.service.core.io.jsonp;

import com.google.common.net.MediaType;

/** Media types of the JSON representations shared by services and their clients. */
public final class JsonpSupport {

    /** The media type of an {@link com.beldero.core.http.service.core.HttpServiceError} body. */
    public static final MediaType HTTP_SERVICE_ERROR_V1_MEDIA_TYPE = MediaType.create("application", "vnd.http-service-error.v1+json");

    /** Constructor. */
    private JsonpSupport() {
    }
}
