/*
 * Signals that a request's media type is not supported, carrying a fixed status string and a
 * message naming the type, and keeps the type for callers to read back.
 */
package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.Nullable;
import com.google.common.net.MediaType;

public class UnsupportedRequestContentTypeException
        extends InvalidRequestException {

    private static final long serialVersionUID = 3524135771744381250L;
    public static final String STATUS_CODE = "framework:client:request:contentType:unsupported";
    private final MediaType contentType;

    public UnsupportedRequestContentTypeException(@Nullable MediaType contentType) {
        // String concatenation turns a null type into the text null, so the message is built even
        // without a type.
        super(STATUS_CODE, "The following request media type is not supported: " + contentType, null);
        this.contentType = contentType;
    }

    @Nonnull
    public MediaType getUnsuportedContentType() {
        return contentType;
    }

}
