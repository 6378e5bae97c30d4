package com.beldero.core.http.service.client;

import com.beldero.core.http.service.core.Page;
import com.beldero.core.http.service.core.Resource;
import com.beldero.core.http.service.core.ServiceException;
import com.beldero.core.http.service.core.SortCriteria;
import com.beldero.core.support.constraint.Nonnull;
import com.beldero.core.support.constraint.NotEmpty;
import com.google.common.collect.Multimap;
import com.google.common.net.MediaType;
import com.google.common.util.concurrent.CheckedFuture;

import java.util.List;

import org.apache.http.protocol.HttpContext;

/**
 * Client-side entry point for accessing a resource service.
 * 
 * @param <T> resource implementation
 */
public interface ResourceClient<T extends Resource> {

    /**
     * Retrieves a resource from the service by its ID.
     * 
     * @param id the resource ID to retrieve
     * @param originalContext original context information at the start of the request
     * 
     * @return a future that yields the retrieved resource - will be null if resource does not exist
     */
    @Nonnull CheckedFuture<T, ServiceException> get(@Nonnull @NotEmpty final String id, @Nonnull final HttpContext originalContext);

    /**
     * Retrieves a resource from the service.
     * 
     * <p>
     * If the resource can be uniquely identified in a form other than the resource ID it may be easier to use this method rather
     * than {@link #get(String, HttpContext)}.
     * </p>
     * 
     * @param resource the resource to retrieve - will be populated with its database identifier, which needs to be preset on the
     * instance with an identifier unique to the resource
     * @param originalContext original context information at the start of the request
     * 
     * @return resource instance matching the identifying value(s) in the passed resource
     */
    @Nonnull CheckedFuture<T, ServiceException> get(@Nonnull T resource, @Nonnull final HttpContext originalContext);

    /**
     * Adds a new resource to the service.
     * 
     * @param resource the resource to add
     * @param originalContext original context information at the start of the request
     * 
     * @return a future that yields the new resource with service attributes populated
     */
    @Nonnull CheckedFuture<T, ServiceException> add(@Nonnull final T resource, @Nonnull final HttpContext originalContext);

    /**
     * Persist a resource.
     * 
     * @param resource the resource to persist
     * @param originalContext original context information at the start of the request
     * 
     * @return a future that yields the resource as it exists in the service - will be null if resource does not exist
     */
    @Nonnull CheckedFuture<T, ServiceException> persist(@Nonnull final T resource, @Nonnull final HttpContext originalContext);

    /**
     * Deletes a resource.
     * 
     * @param id value uniquely identifying resource
     * @param originalContext original context information at the start of the request
     * 
     * @return a future that yields the deleted resource as it existed in the service prior to deletion - will be null if
     * resource does not exist
     */
    @Nonnull CheckedFuture<T, ServiceException> delete(@Nonnull @NotEmpty final String id, @Nonnull final HttpContext originalContext);

    /**
     * Searches the resource collection exposed by the service and returns the results in the default search picture.
     * 
     * @param criteria search criteria
     * @param sort sort criteria
     * @param page paging instructions and state
     * @param originalContext original context information at the start of the request
     * 
     * @return a future that yields all resources matching the search criteria
     */
    @Nonnull CheckedFuture<List<T>, ServiceException> search(@Nonnull final Multimap<String, String> criteria,
            @Nonnull final SortCriteria sort, @Nonnull final Page page, @Nonnull final HttpContext originalContext);

    /**
     * Searches the resource collection exposed by the service and returns the results in the requested picture.
     * 
     * @param criteria search criteria
     * @param sort sort criteria
     * @param page paging instructions and state
     * @param originalContext original context information at the start of the request
     * @param entityContentType entity content type of the request.
     * @param searchResourcesEndPoint the endpoint to search.
     * 
     * @return a future that yields all resources matching the search criteria
     */
    @Nonnull CheckedFuture<List<T>, ServiceException> search(@Nonnull final Multimap<String, String> criteria,
            @Nonnull final SortCriteria sort, @Nonnull final Page page, @Nonnull final HttpContext originalContext,
            @Nonnull final MediaType entityContentType, @Nonnull @NotEmpty final String searchResourcesEndPoint);
}
