/*
 * Identifies a cached PAR by namespace, name and version, optionally tied to a node address.
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.servicebuilder.model.PAR;

import java.net.InetAddress;

public class PARKey {

    private String key;
    private InetAddress address;

    public PARKey(PAR par) {
        // For namespace ns, name p and version 1.2.3, the key is ns.p-1.2.3.
        key = par.getNameSpace() + "." + par.getName() + "-" + par.getMajor() + "." + par.getMinor() + "." + par.getRevision();
    }

    public PARKey(PAR par, InetAddress nodeId) {
        this(par);
        this.address = nodeId;
    }

    public int hashCode() {
        return key.hashCode();
    }

    public boolean equals(Object object) {
        if (object instanceof PARKey) {
            PARKey otherKey = (PARKey) object;

            // Only the receiver's address is checked: a key without an address matches any key
            // with the same string; hashCode uses the string alone.
            return key.equals(otherKey.key) && ((address == null) || (address.equals(otherKey.address)));
        }

        return false;
    }
}
