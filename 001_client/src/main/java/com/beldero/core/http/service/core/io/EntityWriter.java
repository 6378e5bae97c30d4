package com.beldero.core.http.service.core.io;

import com.beldero.core.support.constraint.Nonnull;
import com.google.common.net.MediaType;

import java.io.OutputStream;

/**
 * Writes an object as an HTTP entity.
 * 
 * @param <T> type of the objects written
 */
public interface EntityWriter<T> {

    /**
     * @param type the class of the object to write
     * @param mediaType the requested media type
     * @return true if this writer can write objects of the class in the media type
     */
    boolean isWritable(@Nonnull Class<?> type, @Nonnull MediaType mediaType);

    /**
     * Writes an object.
     * 
     * @param mediaType the requested media type
     * @param entity the object to write
     * @param output where to write the entity content
     * @return the media type of the content written
     * @throws EntityWriterException if the object can not be written
     */
    @Nonnull MediaType write(@Nonnull MediaType mediaType, @Nonnull T entity, @Nonnull OutputStream output);
}
