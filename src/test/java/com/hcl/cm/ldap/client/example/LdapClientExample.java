/*
 * Runs the library from the command line: builds a manager that binds as the given search DN and
 * finds users by uid, tries one login, then prints that user's groups, all users and all groups. A
 * rejected login prints the server's message and the run continues. An LdapException from any
 * later query ends main, since main declares it.
 */
package com.hcl.cm.ldap.client.example;

import com.hcl.cm.ldap.client.JndiLdapManager;
import com.hcl.cm.ldap.client.LdapException;
import com.hcl.cm.ldap.client.LdapGroup;
import com.hcl.cm.ldap.client.LdapManager;
import com.hcl.cm.ldap.client.LdapUser;

/**
 * Uses the library as a caller would. Arguments: server URL, search user DN, search password,
 * search base, user id, user password.
 */
public class LdapClientExample {

    public static void main(String[] args) throws LdapException {
        // Any count other than six prints the usage line and exits with status 2.
        if (args.length != 6) {
            System.err.println("usage: url searchUserDn searchPassword searchBase userId userPassword");
            System.exit(2);
        }
        // A null filter adds no extra condition to user searches.
        LdapManager ldap = new JndiLdapManager(args[0], args[1], args[2].toCharArray(), "uid", args[3], null);

        try {
            ldap.authenticateUser(args[4], args[5].toCharArray());
            System.out.println("Login of " + args[4] + ": accepted");
        } catch (LdapException e) {
            System.out.println("Login of " + args[4] + ": rejected: " + e.getMessage());
        }

        System.out.println("Groups of " + args[4] + ":");
        for (LdapGroup group : ldap.getUserGroups(args[4])) {
            System.out.println("  " + group.getName() + " (" + group.getDn() + ")");
        }

        System.out.println("Users:");
        for (LdapUser user : ldap.getAllUsers()) {
            System.out.println("  " + user.getUserId() + ": " + user.getDisplayname() + " <" + user.getMail() + ">");
        }

        System.out.println("Groups:");
        for (LdapGroup group : ldap.getAllGroups()) {
            System.out.println("  " + group.getName() + ": " + group.getMembers());
        }
    }
}
