/*
 * Signals a response status code this client cannot handle, keeping the numeric code alongside a
 * fixed status string.
 */
package com.beldero.core.http.service.client;

import com.beldero.core.support.constraint.Nullable;

public class UnsupportedStatusCodeException
        extends ClientException {

    private static final long serialVersionUID = 6388012071861227194L;
    /**
     * A textual error key, distinct from the numeric HTTP code held in statusCode.
     */
    public static final String STATUS_CODE = "framework:client:invalid:status:code";
    private final int statusCode;

    public UnsupportedStatusCodeException(@Nullable int statusCode) {
        super(STATUS_CODE, "This client does not support responses with status code " + statusCode);
        this.statusCode = statusCode;
    }

    public int getUnsupportedStatusCode() {
        return statusCode;
    }

}
