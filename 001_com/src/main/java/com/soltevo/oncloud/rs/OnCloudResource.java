/*
 * Tells a JAX-RS container which resource classes this application serves under the "rest" path.
 * The container calls getClasses and registers each class in the returned set; a resource class
 * left out of the set is not part of this list. Nothing is shared between calls: each call builds
 * and returns its own set. The classes themselves carry their own paths and handlers, so this file
 * only decides membership, not routing.
 */
package com.soltevo.oncloud.rs;

import com.soltevo.oncloud.rest.ConfigResource;
import com.soltevo.oncloud.rest.FeatureToggleResource;
import com.soltevo.oncloud.rest.aggregate.AggregateResource;
import com.soltevo.oncloud.rest.audit.AuditResource;
import com.soltevo.oncloud.rest.authentication.AuthenticationResource;
import com.soltevo.oncloud.rest.aws.AwsResource;
import com.soltevo.oncloud.rest.capacity.CapacityActionsResource;
import com.soltevo.oncloud.rest.consumer.ConsumerResource;
import com.soltevo.oncloud.rest.discovery.DiscoveryResource;
import com.soltevo.oncloud.rest.extension.ExtensionResource;
import com.soltevo.oncloud.rest.fasconnection.FasConnectionResource;
import com.soltevo.oncloud.rest.healthcheck.HealthCheckResource;
import com.soltevo.oncloud.rest.role.RoleResource;
import com.soltevo.oncloud.rest.storage.StorageResource;
import com.soltevo.oncloud.rest.system.SystemResource;
import com.soltevo.oncloud.rest.user.UserResource;
import com.soltevo.oncloud.rest.volume.VolumeResource;
import com.soltevo.oncloud.rest.vsa.VsaResource;
import com.soltevo.oncloud.rest.workingenvironment.WorkingEnvironmentResource;
import com.soltevo.oncloud.rest.workingenvironment.fas.FasWorkingEnvironmentResource;
import com.soltevo.oncloud.rest.workingenvironment.vsa.VsaWorkingEnvironmentResource;
import com.soltevo.oncloud.rest.zapi.ZapiResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The application configuration component for the servlet container to pick up.
 * <p/>
 * Enumerate top-level resources here.
 */
@ApplicationPath("rest")
public class OnCloudResource extends Application {
    /**
     * A new set is built on every call, so a caller that changes the returned set does not change
     * what later calls return.
     */
    @Override
    public Set<Class<?>> getClasses() {
        // A HashSet keeps no order, so the order of the add calls below has no effect on
        // registration.
        Set<Class<?>> resources = new HashSet<>();
        resources.add(VsaWorkingEnvironmentResource.class);
        resources.add(AwsResource.class);
        resources.add(ConsumerResource.class);
        resources.add(UserResource.class);
        resources.add(AuthenticationResource.class);
        resources.add(AuditResource.class);
        resources.add(ConfigResource.class);
        resources.add(RoleResource.class);
        resources.add(StorageResource.class);
        resources.add(VsaResource.class);
        resources.add(VolumeResource.class);
        resources.add(FasWorkingEnvironmentResource.class);
        resources.add(SystemResource.class);
        resources.add(FasConnectionResource.class);
        resources.add(AggregateResource.class);
        resources.add(HealthCheckResource.class);
        resources.add(FeatureToggleResource.class);
        resources.add(ExtensionResource.class);
        resources.add(WorkingEnvironmentResource.class);
        resources.add(CapacityActionsResource.class);
        resources.add(ZapiResource.class);
        resources.add(DiscoveryResource.class);
        // Adding a class twice still leaves one entry, since a set ignores duplicates.
        return resources;
    }
}
