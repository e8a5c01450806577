package com.hcl.cm.ldap.client;

import java.util.List;

/**
 * represents a group as an object
 *
 */
public class LdapGroup {
    private String name;
    private String dn;
    private List<String> members;

    LdapGroup(String name, String dn, List<String> members) {
        this.name = name;
        this.dn = dn;
        this.members = members;
    }

    public String getName() {
        return name;
    }

    public String getDn() {
        return dn;
    }

    /**
     * the values of the group's member attribute
     */
    public List<String> getMembers() {
        return members;
    }
}
