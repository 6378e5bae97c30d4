package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nullable;

/** Thrown by clients when the response content type is missing or invalid. */
public class InvalidResponseContentTypeException extends InvalidResponseException {

    /** Client error status code. */
    public static final String STATUS_CODE = "framework:client:response:contentType:invalid";

    /** Serial UID. */
    private static final long serialVersionUID = 2936726775630673002L;

    /** The invalid content type on the response. */
    private final String contentType;

    /**
     * Constructor.
     */
    public InvalidResponseContentTypeException() {
        // The no-argument form means the content type was absent, so getInvalidContentType returns
        // null.
        super(InvalidResponseContentTypeException.STATUS_CODE, "The response did not contain a content type", null);
        contentType = null;
    }

    /**
     * Constructor.
     * 
     * @param mediaType the invalid media type that was received
     */
    public InvalidResponseContentTypeException(@Nullable final String mediaType) {
        // Example: "text/html" gives "The following response media type was invalid: text/html". A
        // null argument yields "...invalid: null".
        super(InvalidResponseContentTypeException.STATUS_CODE, "The following response media type was invalid: "
                + mediaType, null);
        contentType = mediaType;
    }

    /** @return the invalid content type on the response */
    @Nullable public String getInvalidContentType() {
        return contentType;
    }

}
