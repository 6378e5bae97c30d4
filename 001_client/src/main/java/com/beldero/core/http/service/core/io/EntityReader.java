package com.beldero.core.http.service.core.io;

import com.beldero.core.support.constraint.Nonnull;
import com.google.common.net.MediaType;

import java.io.InputStream;

/**
 * Reads an object from an HTTP entity.
 * 
 * @param <T> type of the objects read
 */
public interface EntityReader<T> {

    /**
     * @param mediaType the media type of the entity
     * @return true if this reader can read entities of the media type
     */
    boolean isReadable(@Nonnull MediaType mediaType);

    /**
     * Reads an entity.
     * 
     * @param mediaType the media type of the entity
     * @param input the entity content
     * @return the object read
     * @throws EntityReaderException if the entity can not be read
     */
    T read(@Nonnull MediaType mediaType, @Nonnull InputStream input);
}
