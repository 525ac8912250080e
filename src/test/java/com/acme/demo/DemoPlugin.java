package com.acme.demo;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.util.AttributeTable;

/**
 * The plug-in class of the PARs the tests build; compiled with the tests and packed into
 * their classes/ directory.
 */
public class DemoPlugin implements PARPlugin {

    public PARContext context;
    public AttributeTable config;
    public boolean destroyed;

    public void setContext(PARContext context) {
        this.context = context;
    }

    public void init(AttributeTable config) {
        this.config = config;
    }

    public void destroy() {
        destroyed = true;
    }

    /**
     * Runs the PAR's script hello.sh on the configured target with the greeting for who.
     */
    public ExecutionDescriptor task_hello(int operation, String who) throws PluginException {
        String[] args = { new Helper().greet(config.getAttribute("greeting"), who) };
        return context.executeScript("hello.sh", config.getAttribute("target"), args, true);
    }
}
