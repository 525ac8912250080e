package com.hp.ov.activator.deployment.repository;

/**
 * Primary key of a row in the Services table.
 */
public class ServiceKey {

    public int id;

    public ServiceKey(int id) {
        this.id = id;
    }
}
