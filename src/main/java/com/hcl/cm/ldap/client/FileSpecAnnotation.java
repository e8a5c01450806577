package com.hcl.cm.ldap.client;

/**
 * marks a type with its source file specification
 *
 */
public @interface FileSpecAnnotation {
    String value();
}
