package com.hcl.cm.ldap.client;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * helpers shared by the LDAP managers
 *
 */
final class LdapUtil {

    private LdapUtil() {
    }

    /**
     * @return the first value of the attribute as a String, or null if the attribute is missing
     */
    static String getStringAttributeValue(Attribute attribute) throws NamingException {
        if (attribute == null) {
            return null;
        }
        Object value = attribute.get();
        return value == null ? null : value.toString();
    }

    /**
     * turns a failed bind into an LdapInvalidCredentialsException with the server's message
     */
    static LdapException getLdapAuthenticationException(AuthenticationException e) {
        return new LdapInvalidCredentialsException(e.getMessage(), e);
    }
}
