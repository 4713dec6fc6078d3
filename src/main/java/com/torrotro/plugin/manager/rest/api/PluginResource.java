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

@Path("/plugin-manager")
@Produces(MediaType.APPLICATION_JSON)
@PublicApi
public interface PluginResource {

    /**
     * @return A list of installed plugins as a JSON string with the following structure:
     * <pre>
     * [
     *  {
     *      "repositoryId": {repositoryId},
     *      "groupId": {groupId},
     *      "artifactId": {artifactId},
     *      "version": {version},
     *      "installed": true,
     *      "failedToInstall": false,
     *      "availableVersions": [{version1}, {version2}, ...]
     *  },
     *  ...
     * ]
     * </pre>
     */
    @Path("list")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Response list();

    /**
     * @return A list of configured repositories as a JSON string with the following structure:
     * <pre>
     * ["{repositoryId1}", "{repositoryId2}", ...]
     * </pre>
     */
    @Path("repositories")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Response listRepositories();

    /**
     * List the plugins in a repository.
     * @return A list of available plugins in the repository:
     * <pre>
     *{
     *     "repositoryId": {repositoryId},
     *     "plugins": [
     *        { "repositoryId": {repositoryId}, "groupId": {groupId1}, "artifactId": {artifactId1}, "version": {version} },
     *        { "repositoryId": {repositoryId}, "groupId": {groupId2}, "artifactId": {artifactId2}, "version": {version} },
     *        ...
     *     ]
     * }
     * </pre>
     *
     * @param repositoryId The repository ID as configured - e.g. `internal.repository`
     */
    @Path("repositories/{repositoryId}/list")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Response listRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * Uninstalls the previous version of the plugin if already installed and installs the specified version
     * @deprecated use {@link #installFromRepository(String, String, String, String)}
     */
    @POST
    @Path("repositories/{repositoryId}/install-or-update/{groupId}/{artifactId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response installOrUpdateFromRepository(
            @PathParam("repositoryId") String repositoryId,
            @PathParam("groupId") String groupId,
            @PathParam("artifactId") String artifactId,
            @PathParam("version") String version);

    /**
     * Installs the specified version from a given repository
     */
    @POST
    @Path("repositories/{repositoryId}/install/{groupId}/{artifactId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    Response installFromRepository(
            @PathParam("repositoryId") String repositoryId,
            @PathParam("groupId") String groupId,
            @PathParam("artifactId") String artifactId,
            @PathParam("version") String version);

    /**
     * Updates the specified plugin from a given repository
     */
    @POST
    @Path("repositories/{repositoryId}/update/{groupId}/{artifactId}/{newVersion}")
    @Produces(MediaType.APPLICATION_JSON)
    Response updateFromRepository(
            @PathParam("repositoryId") String repositoryId,
            @PathParam("groupId") String groupId,
            @PathParam("artifactId") String artifactId,
            @PathParam("newVersion") String newVersion);

    /**
     * Uninstalls the previous version of the plugin if already installed and installs the specified version
     * @param form The multipart/form-data containing *exactly one* plugin JAR
     *
     * @deprecated use {@link #install(MultipartFormDataInput, String)}
     */
    @POST
    @Path("install-or-update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Deprecated
    Response installOrUpdate(MultipartFormDataInput form, @QueryParam("pluginId") String pluginId);

    /**
     * Installs the specified version
     *
     * @param form The multipart/form-data containing *exactly one* plugin JAR
     */
    @POST
    @Path("install")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response install(MultipartFormDataInput form, @QueryParam("pluginId") String pluginId);


    /**
     * Updates a plugin to a specific version. The plugin might be removed in the process.
     *
     * @param form The multipart/form-data containing *exactly one* plugin JAR
     */
    @POST
    @Path("update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response update(MultipartFormDataInput form, @QueryParam("pluginId") String pluginId,
                    @QueryParam("pluginVersion") String pluginVersion); 

    /**
     * Uninstalls the specified version (or all if version is null)
     */
    @DELETE
    @Path("/delete/{repositoryId}/{groupId}/{artifactId}{version:(/.*)?}")
    Response uninstall(
            @PathParam("repositoryId") String repositoryId,
            @PathParam("groupId") String groupId,
            @PathParam("artifactId") String artifactId,
            @PathParam("version") String version);

    /**
     * Searches for plugins in all configured repositories.
     * @param query The search query to test against plugin name and description.
     * @return A JSON string with the following structure:
     * <pre>
     * [
     *   {
     *     "pluginId":"com.torrotro.deployit.plugins:xlr-ansible-plugin:2.0.0",
     *     "name":"Ansible® Core",
     *     "description":"XL Release plugin which adds an Ansible Script task type for running Ansible playbooks with optional inventory file.  ",
     *     "repositoryId":"xl-plugins",
     *     "logo":"/plugin-manager/repositories/xl-plugins/logo/com.torrotro.deployit.plugins/xlr-ansible-plugin",
     *     "statuses":[],
     *     "installedVersion":"NOT_INSTALLED",
     *     "availableVersions":["1.1.0","2.0.0"],
     *     "resourceTypes":[...]
     *   },
     *   ...
     * ]
     * </pre>
     */
    @GET
    @Path("search/{query}")
    @Produces(MediaType.APPLICATION_JSON)
    Response search(@PathParam("query") String query);

    /**
     * This operation forces a refresh of all locally-cached resources from configured repositories.
     * The synchronization may perform of the following steps:
     *  - check for new plugins, update cached information
     *  - persist fetched information
     *  - perform backup of logos and descriptions
     *  - check for updates to installed plugins
     */
    @POST
    @Path("repositories/{repositoryId}/update")
    Response updateRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * This operation downloads the logo of a plugin in a repository
     *  - no version must be specified, since only the latest version's assets are available
     *  - this will never trigger a download of the plugin from a remote repository, only cached assets are available
     */
    @GET
    @Path("repositories/{repositoryId}/logo/{groupId}/{artifactId}")
    @Produces("image/*")
    Response getLogo(
            @PathParam("repositoryId") String repositoryId,
            @PathParam("groupId") String groupId,
            @PathParam("artifactId") String artifactId);

}
