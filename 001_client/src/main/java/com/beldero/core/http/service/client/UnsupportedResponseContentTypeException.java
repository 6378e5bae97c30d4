/*
 * Signals that a response's media type is not supported, with a fixed status string, a message
 * naming the type and the type itself kept for callers.
 */
package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nullable;
import com.google.common.net.MediaType;

public class UnsupportedResponseContentTypeException
        extends InvalidResponseException {
    private static final long serialVersionUID = -1605384144922926364L;
    public static final String STATUS_CODE = "framework:client:response:contentType:unsupported";

    private final MediaType contentType;

    public UnsupportedResponseContentTypeException(@Nullable MediaType contentType) {
        // A null type still builds a message, which then ends in the text null.
        super(STATUS_CODE, "The following response media type is not supported: " + contentType, null);
        this.contentType = contentType;
    }

    @Nullable
    public MediaType getUnsupportedContentType() {
        return contentType;
    }

}
