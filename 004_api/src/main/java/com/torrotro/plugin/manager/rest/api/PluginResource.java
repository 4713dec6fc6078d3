/*
 * Declares the JAX-RS contract for the plugin manager's REST endpoints under /plugin-manager. Its
 * operations list installed plugins and repositories, install plugins from repository coordinates
 * or an uploaded multipart form, uninstall, search, refresh a repository, and serve plugin logos.
 * Each method returns a raw Response.
 */
package com.torrotro.plugin.manager.rest.api;

import com.torrotro.xlplatform.documentation.PublicApi;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * This class-level JSON type applies to install, uninstall and updateRepository, which declare no
 * type of their own.
 */
@Path("/plugin-manager")
@Produces("application/json")
@PublicApi
public interface PluginResource {

    @GET
    @Path("list")
    @Produces("application/json")
    Response list();

    @GET
    @Path("repositories")
    @Produces("application/json")
    Response listRepositories();

    @GET
    @Path("repositories/{repositoryId}/list")
    @Produces("application/json")
    Response listRepository(@PathParam("repositoryId") String repositoryId);

    @POST
    @Path("repositories/{repositoryId}/install/{groupId}/{artifactId}/{version}")
    @Produces("application/json")
    Response installFromRepository(
            @PathParam("repositoryId") String repositoryId,
            @PathParam("groupId") String groupId,
            @PathParam("artifactId") String artifactId,
            @PathParam("version") String version);

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response install(MultipartFormDataInput formData, @QueryParam("pluginId") final String pluginId);

    /**
     * The regex makes version optional and keeps its slash: ".../artifact" gives an empty version,
     * and ".../artifact/1.0" gives "/1.0".
     */
    @DELETE
    @Path("/delete/{repositoryId}/{groupId}/{artifactId}{version:(/.*)?}")
    Response uninstall(
            @PathParam("repositoryId") String repositoryId,
            @PathParam("groupId") String groupId,
            @PathParam("artifactId") String artifactId,
            @PathParam("version") String version);

    /**
     * The query is a single path segment, so it cannot be empty or contain a slash.
     */
    @GET
    @Path("search/{query}")
    @Produces("application/json")
    Response search(@PathParam("query") String query);

    @POST
    @Path("repositories/{repositoryId}/update")
    Response updateRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * This overrides the class-level JSON type, so the endpoint serves image bytes.
     */
    @GET
    @Path("repositories/{repositoryId}/logo/{groupId}/{artifactId}")
    @Produces("image/*")
    Response getLogo(
            @PathParam("repositoryId") String repositoryId,
            @PathParam("groupId") String groupId,
            @PathParam("artifactId") String artifactId);
}
