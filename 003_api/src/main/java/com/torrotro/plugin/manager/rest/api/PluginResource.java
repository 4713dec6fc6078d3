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

@Path("/{url:plugin-manager|api/v1/plugin-manager}")
@Produces(MediaType.APPLICATION_JSON)
@PublicApi
public interface PluginResource {

    /**
     * Returns the list of locally installed plugins.
     */
    @GET
    @Path("list")
    @Produces(MediaType.APPLICATION_JSON)
    Response list();

    /**
     * Returns the list of available repositories.
     */
    @GET
    @Path("repositories")
    @Produces(MediaType.APPLICATION_JSON)
    Response listRepositories();

    /**
     * Returns the list of plugins in the specified repository.
     */
    @GET
    @Path("repositories/{repositoryId}/list")
    @Produces(MediaType.APPLICATION_JSON)
    Response listRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * Deprecated combined form of the separate install and update endpoints below, which take the
     * same repository, group and artifact path segments. Unlike the update endpoint, this one also
     * requires a version segment in the path, so a caller moving from here to update drops that
     * segment.
     */
    @POST
    @Path("repositories/{repositoryId}/install-or-update/{groupId}/{artifactId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response installOrUpdateFromRepository(@PathParam("repositoryId") String repositoryId, @PathParam("groupId") String groupId, @PathParam("artifactId") String artifactId, @PathParam("version") String version);

    /**
     * Installs a plugin from a repository.
     */
    @POST
    @Path("repositories/{repositoryId}/install/{groupId}/{artifactId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    Response installFromRepository(@PathParam("repositoryId") String repositoryId, @PathParam("groupId") String groupId, @PathParam("artifactId") String artifactId, @PathParam("version") String version);

    /**
     * Updates a plugin from a repository.
     */
    @POST
    @Path("repositories/{repositoryId}/update/{groupId}/{artifactId}")
    @Produces(MediaType.APPLICATION_JSON)
    Response updateFromRepository(@PathParam("repositoryId") String repositoryId, @PathParam("groupId") String groupId, @PathParam("artifactId") String artifactId);

    /**
     * Schedules the plugin in the body for installation or update.
     */
    @POST
    @Path("install-or-update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Deprecated
    Response installOrUpdate(MultipartFormDataInput uploadForm, @QueryParam("pluginId") String pluginId);

    /**
     * Schedules the plugin in the body for installation.
     */
    @POST
    @Path("install")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response install(MultipartFormDataInput uploadForm, @QueryParam("pluginId") String pluginId);

    /**
     * Schedules the plugin in the body for update.
     */
    @POST
    @Path("update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response update(MultipartFormDataInput uploadForm, @QueryParam("existingPluginName") String existingPluginName, @QueryParam("newPluginId") String newPluginId);

    /**
     * Schedules a plugin for uninstallation from a repository.
     * Version is an optional parameter.
     */
    @DELETE
    @Path("/delete/{repositoryId}/{groupId}/{artifactId}{version:(/.*)?}")
    Response uninstall(@PathParam("repositoryId") String repositoryId, @PathParam("groupId") String groupId, @PathParam("artifactId") String artifactId, @PathParam("version") String version);

    /**
     * Searches repositories for plugins with matching name and returns the search results.
     */
    @GET
    @Path("search/{query}")
    @Produces(MediaType.APPLICATION_JSON)
    Response search(@PathParam("query") String query);

    /**
     * Updates the list of plugins in a repository.
     */
    @POST
    @Path("repositories/{repositoryId}/update")
    Response updateRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * Retrieves the logo of a plugin as an image
     */
    @GET
    @Path("repositories/{repositoryId}/logo/{groupId}/{artifactId}")
    @Produces("image/*")
    Response getLogo(@PathParam("repositoryId") String repositoryId, @PathParam("groupId") String groupId, @PathParam("artifactId") String artifactId);
}
