/*
 * Tests LdapManager's logins and its user and group queries against one in-memory directory shared
 * by the whole class. Most tests go through a single manager that binds as the admin DN and finds
 * users by uid under the people unit, and manager() builds variants with another base or filter.
 * assertFails passes only when a call throws exactly the named class, not a subclass. Id and name
 * lists are sorted before they are compared. Some tests add entries to the shared server or drop
 * its connections, so later tests see that state.
 */
package com.hcl.cm.ldap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Runs every job of the library through LdapManager against UnboundID's in-memory directory
 * server, loaded from directory.ldif.
 */
public class JndiLdapManagerTest {

    /**
     * DNs the test expects the imported LDIF to contain; ALICE is the full DN that the login
     * methods must report through getNameInNamespace.
     */
    private static final String BASE = "dc=example,dc=com";
    private static final String PEOPLE = "ou=people," + BASE;
    private static final String ADMIN = "cn=admin," + BASE;
    private static final String ALICE = "uid=alice," + PEOPLE;
    private static final String DEVELOPERS = "cn=developers,ou=groups," + BASE;
    private static final String READERS = "cn=readers,ou=groups," + BASE;

    /**
     * Static so one server and one manager serve every test; startServer creates them and
     * stopServer shuts the server down.
     */
    private static InMemoryDirectoryServer server;
    private static String url;
    private static LdapManager manager;

    @BeforeClass
    public static void startServer() throws Exception {
        // Entries have to sit under this base DN for the server to hold them.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // The admin exists only as bind credentials, not as an entry, yet the manager can still
        // bind as it.
        config.addAdditionalBindCredentials(ADMIN, "secret");
        // A null schema turns off schema checking, so the LDIF and the entries added in tests need
        // not satisfy a full schema.
        config.setSchema(null);
        // a login that leaves its connection open runs into this limit
        config.setMaxConnections(25);
        server = new InMemoryDirectoryServer(config);
        // Passing true clears any existing entries before the import; the leading slash looks the
        // file up at the classpath root.
        server.importFromLDIF(true, new LDIFReader(JndiLdapManagerTest.class.getResourceAsStream("/directory.ldif")));
        server.startListening();
        // The URL is built from the port the listener actually got, so no port number is fixed in
        // the test.
        url = "ldap://localhost:" + server.getListenPort();
        // The shared manager searches under PEOPLE with no extra filter.
        manager = manager(PEOPLE, null);
    }

    @AfterClass
    public static void stopServer() {
        // Passing true also closes client connections that are still open.
        server.shutDown(true);
    }

    private static LdapManager manager(String searchBase, String filter) {
        // Arguments are URL, bind DN, bind password, the uid attribute for user ids, search base
        // and an extra filter that narrows user searches, which may be null.
        return new JndiLdapManager(url, ADMIN, "secret".toCharArray(), "uid", searchBase, filter);
    }

    /**
     * fail() throws an AssertionError, not an LdapException, so it escapes the catch; comparing
     * getClass makes a subclass count as a failure.
     */
    private static void assertFails(Class<? extends LdapException> type, Job job) {
        try {
            job.run();
            fail("expected " + type.getSimpleName());
        } catch (LdapException e) {
            assertEquals(type, e.getClass());
        }
    }

    /**
     * Lets lambdas throw the checked LdapException, which Runnable does not allow.
     */
    private interface Job {
        void run() throws LdapException;
    }

    /**
     * Sorting makes the comparison independent of the order in which the server returns entries.
     */
    private static List<String> userIds(List<LdapUser> users) {
        List<String> ids = new ArrayList<String>();
        for (LdapUser user : users) {
            ids.add(user.getUserId());
        }
        Collections.sort(ids);
        return ids;
    }

    private static List<String> groupNames(List<LdapGroup> groups) {
        List<String> names = new ArrayList<String>();
        for (LdapGroup group : groups) {
            names.add(group.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void initConnectsAndReportsBadPasswordAndDeadServer() throws Exception {
        manager(PEOPLE, null).init();
        // A wrong admin password during init must surface as the base LdapException itself, not as
        // LdapInvalidCredentialsException.
        assertFails(LdapException.class,
            () -> new JndiLdapManager(url, ADMIN, "wrong".toCharArray(), "uid", PEOPLE, null).init());
        int freePort;
        // Port 0 asks the OS for a free port; the socket is closed when the try ends, so nothing
        // listens there and init must raise LdapCommunicationException.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertFails(LdapCommunicationException.class, () -> new JndiLdapManager("ldap://localhost:" + freePort,
            ADMIN, "secret".toCharArray(), "uid", PEOPLE, null).init());
    }

    @Test
    public void authenticateUser() throws Exception {
        // Fifty logins in a row exceed the 25-connection limit, so this loop fails if each login
        // keeps a connection open.
        for (int i = 0; i < 50; i++) {
            manager.authenticateUser("alice", "alicepw".toCharArray());
        }
        assertFails(LdapInvalidCredentialsException.class, () -> manager.authenticateUser("alice", "bobpw".toCharArray()));
        // An empty password must be rejected as invalid credentials rather than accepted; an LDAP
        // simple bind with an empty password is an unauthenticated bind that servers may allow.
        assertFails(LdapInvalidCredentialsException.class, () -> manager.authenticateUser("alice", new char[0]));
        // An unknown user gives the base LdapException, not a credentials error.
        assertFails(LdapException.class, () -> manager.authenticateUser("nobody", "alicepw".toCharArray()));
        // A wildcard id must not be treated as a pattern that matches alice; the lookup has to
        // fail.
        assertFails(LdapException.class, () -> manager.authenticateUser("ali*", "alicepw".toCharArray()));
    }

    @Test
    public void authenticateUserGetDataReturnsTheEntry() throws Exception {
        for (int i = 0; i < 50; i++) {
            assertEquals(ALICE, manager.authenticateUserGetData("alice", "alicepw".toCharArray()).getNameInNamespace());
        }
    }

    @Test
    public void authenticateGroupUserChecksMembership() throws Exception {
        // alice is in developers and bob is not; a group DN with no entry must also fail for both
        // variants.
        manager.authenticateGroupUser("alice", "alicepw".toCharArray(), DEVELOPERS);
        assertEquals(ALICE, manager.authenticateGroupUserGetData("alice", "alicepw".toCharArray(), DEVELOPERS)
            .getNameInNamespace());
        assertFails(LdapException.class, () -> manager.authenticateGroupUser("bob", "bobpw".toCharArray(), DEVELOPERS));
        assertFails(LdapException.class,
            () -> manager.authenticateGroupUserGetData("bob", "bobpw".toCharArray(), DEVELOPERS));
        assertFails(LdapException.class,
            () -> manager.authenticateGroupUser("alice", "alicepw".toCharArray(), "cn=none,ou=groups," + BASE));
        assertFails(LdapException.class,
            () -> manager.authenticateGroupUserGetData("alice", "alicepw".toCharArray(), "cn=none,ou=groups," + BASE));
    }

    @Test
    public void getAllUsersReadsEachUser() throws Exception {
        List<LdapUser> users = manager.getAllUsers();
        // Three users live under PEOPLE (alice, bob, carol), and alice's entry fills every field
        // checked below.
        assertEquals(3, users.size());
        for (LdapUser user : users) {
            if (user.getUserId().equals("alice")) {
                assertEquals("Alice Smith", user.getCn());
                assertEquals("Smith", user.getSn());
                assertEquals("Alice", user.getGivenName());
                assertEquals("Alice Smith", user.getDisplayname());
                assertEquals("alice@example.com", user.getMail());
            }
        }
        // The two-argument form adds an attribute=value condition; with the mail=* manager both
        // conditions apply, and bob is the only Jones with a mail.
        assertEquals(Collections.singletonList("bob"), userIds(manager.getAllUsers("sn", "Jones")));
        LdapManager withMail = manager(PEOPLE, "mail=*");
        assertEquals(Arrays.asList("alice", "bob"), userIds(withMail.getAllUsers()));
        assertEquals(Collections.singletonList("bob"), userIds(withMail.getAllUsers("sn", "Jones")));
        // A search base with no entry must throw instead of returning an empty list.
        assertFails(LdapException.class, () -> manager("ou=none," + BASE, null).getAllUsers());
    }

    @Test
    public void getAllUsersReadsEveryPage() throws Exception {
        // The eighty entries go into their own unit, so counts under PEOPLE stay at three; every
        // one must come back.
        server.add("dn: ou=many," + BASE, "objectClass: organizationalUnit", "ou: many");
        for (int i = 0; i < 80; i++) {
            server.add("dn: uid=user" + i + ",ou=many," + BASE, "objectClass: inetOrgPerson", "uid: user" + i,
                "cn: User " + i, "sn: " + i);
        }
        assertEquals(80, manager("ou=many," + BASE, null).getAllUsers().size());
    }

    @Test
    public void getAllUsersWithAttributesAndGetUserAttributes() throws Exception {
        // Keyed by user id, then by attribute name; carol has no mail, so that key maps to null.
        Map<String, Map<String, String>> all = manager.getAllUsersWithAttributes(new String[] {"mail", "sn"});
        assertEquals(3, all.size());
        assertEquals("alice@example.com", all.get("alice").get("mail"));
        assertEquals("White", all.get("carol").get("sn"));
        assertEquals(null, all.get("carol").get("mail"));

        Map<String, String> names = new HashMap<String, String>();
        names.put("mail", "email");
        names.put("sn", "surname");
        // The third argument renames keys; a size of 2 shows the original names are not kept
        // beside the new ones.
        Map<String, String> bob = manager.getUserAttributes("bob", new String[] {"mail", "sn"}, names);
        assertEquals(2, bob.size());
        assertEquals("bob@example.com", bob.get("email"));
        assertEquals("Jones", bob.get("surname"));
    }

    @Test
    public void groupQueries() throws Exception {
        // alice belongs to developers and readers, carol only to readers.
        assertEquals(Arrays.asList("developers", "readers"), groupNames(manager.getUserGroups("alice")));
        assertEquals(Collections.singletonList("readers"), groupNames(manager.getUserGroups("carol")));

        LdapGroup developers = manager.getGroup(DEVELOPERS);
        assertEquals("developers", developers.getName());
        assertEquals(DEVELOPERS, developers.getDn());
        // Members are returned as the raw DN values in attribute order, including a nested group
        // DN.
        assertEquals(Arrays.asList(ALICE, "cn=admins,ou=groups," + BASE), developers.getMembers());

        // The default group search finds admins and developers but not readers, which is only
        // found when groupOfNames is passed explicitly.
        assertEquals(Arrays.asList("admins", "developers"), groupNames(manager.getAllGroups()));
        assertEquals(Collections.singletonList("admins"), groupNames(manager.getAllGroups("admins")));
        // The values passed are group name, member attribute, naming attribute, object class and
        // search base.
        assertEquals(Collections.singletonList("readers"),
            groupNames(manager.getAllGroups("readers", "member", "cn", "groupOfNames", "ou=groups," + BASE)));
    }

    @Test
    public void getGroupMembersResolvesUsers() throws Exception {
        // developers also lists the admins group, yet only alice comes back: members that are not
        // users are left out.
        assertEquals(Collections.singletonList("alice"), userIds(manager.getGroupMembers(DEVELOPERS)));
        assertEquals(Arrays.asList("alice", "carol"),
            userIds(manager.getGroupMembers(READERS, "member", null, "groupOfNames", false, "objectClass=inetOrgPerson")));

        // after a dropped connection the retried search finds the same members
        server.closeAllConnections(true);
        assertEquals(Collections.singletonList("alice"), userIds(manager.getGroupMembers(DEVELOPERS)));
        // Dropped again so the second form of the call also runs against a closed connection.
        server.closeAllConnections(true);
        assertEquals(Arrays.asList("alice", "carol"),
            userIds(manager.getGroupMembers(READERS, "member", null, "groupOfNames", false, "objectClass=inetOrgPerson")));
    }

    @Test
    public void initGroupConfigurationChangesTheGroupClass() throws Exception {
        // A fresh manager, because initGroupConfiguration changes its state and would change
        // results for tests that use the shared one.
        LdapManager configured = manager(PEOPLE, null);
        // Arguments are naming attribute, member attribute and group object class; groupOfNames
        // makes readers the only group found.
        configured.initGroupConfiguration("cn", "member", "groupOfNames");
        assertEquals(Collections.singletonList("readers"), groupNames(configured.getAllGroups()));
        assertEquals(READERS, configured.getGroup(READERS).getDn());
        assertEquals(Arrays.asList("alice", "carol"), userIds(configured.getGroupMembers(READERS)));
        // carol is only in readers, so these logins pass only if group checks use the configured
        // class.
        configured.authenticateGroupUser("carol", "carolpw".toCharArray(), READERS);
        configured.authenticateGroupUserGetData("carol", "carolpw".toCharArray(), READERS);
    }
}
