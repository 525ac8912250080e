package com.hp.ov.activator.servicebuilder.model;

import com.hp.ov.activator.deployment.repository.ServiceDescriptor;
import com.hp.ov.activator.deployment.repository.ServicesConstants;

/**
 * A task a plug-in implements. Two atomic services are equal when their names are.
 */
public class AtomicService {

    private final String name;
    private String nameSpace;
    private String description;
    private String[] args = new String[0];
    private int mode;
    private boolean exportable;

    public AtomicService(String name) {
        this.name = name;
    }

    /**
     * The task as the repository stores it; its input parameters are its arguments.
     */
    public AtomicService(ServiceDescriptor service) {
        this(service.name);
        nameSpace = service.namespace;
        description = service.description;
        mode = service.mode;
        exportable = service.status.value == ServicesConstants.ENABLED;
        args = FunctionalService.names(service.inputParameters);
    }

    AtomicService(String name, String nameSpace, String description, String[] args, int mode, boolean exportable) {
        this(name);
        this.nameSpace = nameSpace;
        this.description = description;
        this.args = args;
        this.mode = mode;
        this.exportable = exportable;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the namespace of the PAR that implements the task
     */
    public String getNameSpace() {
        return nameSpace;
    }

    public String getDescription() {
        return description;
    }

    public String[] getArgs() {
        return args;
    }

    public int getMode() {
        return mode;
    }

    public boolean isExportable() {
        return exportable;
    }

    public boolean equals(Object o) {
        return o instanceof AtomicService && name.equals(((AtomicService) o).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
