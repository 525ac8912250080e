package com.hp.ov.activator.servicebuilder.model;

import com.hp.ov.activator.deployment.repository.ParameterDescriptor;
import com.hp.ov.activator.deployment.repository.ServiceCallDescriptor;
import com.hp.ov.activator.deployment.repository.ServiceDescriptor;

import java.util.List;
import java.util.Vector;

/**
 * A compound task: the tasks it calls, each with the parameters it hands on.
 */
public class FunctionalService {

    private final String name;
    private String nameSpace;
    private final String description;
    private final String[] params;
    private final Vector calledServices = new Vector();

    /**
     * The task's own parameters are its input parameters; each called task gets the call's
     * parameters.
     */
    public FunctionalService(ServiceDescriptor service) {
        name = service.name;
        nameSpace = service.namespace;
        description = service.description;
        params = names(service.inputParameters);
        if (service.serviceCalls != null) {
            for (int i = 0; i < service.serviceCalls.size(); i++) {
                ServiceCallDescriptor call = (ServiceCallDescriptor) service.serviceCalls.get(i);
                calledServices.add(new ServiceInfo(call.name, call.namespace, names(call.callParameters)));
            }
        }
    }

    /**
     * @return the names of the ParameterDescriptors, none for null
     */
    static String[] names(List parameters) {
        String[] names = new String[parameters == null ? 0 : parameters.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ParameterDescriptor) parameters.get(i)).name;
        }
        return names;
    }

    public String getName() {
        return name;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the task itself with its own parameters
     */
    public ServiceInfo getService() {
        return new ServiceInfo(name, nameSpace, params);
    }

    /**
     * @return a Vector of ServiceInfo, one per call, in call order
     */
    public Vector getCalledServices() {
        return calledServices;
    }
}
