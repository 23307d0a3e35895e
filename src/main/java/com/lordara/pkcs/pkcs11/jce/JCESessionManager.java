/*
 * Gives new sessions numeric handles and keeps each session in a Hashtable under its handle, so
 * later calls can look a session up by handle. createSession, removeSession and removeAllSession
 * are synchronized on the manager. addRules lets a Digester build the manager from a
 * session-manager element and hand it to the parent object.
 */
package com.lordara.pkcs.pkcs11.jce;

import com.lordara.pkcs.pkcs11.PKCS11Constants;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.SetNextRule;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hands out session handles and maps them to sessions. Handles start at 1, so 0 is never issued.
 */
public class JCESessionManager implements PKCS11Constants {
    private Hashtable sessions = new Hashtable();
    private long nextSessionId;

    public JCESessionManager() {
        nextSessionId = 1;
    }

    private long sessionCount = 0;

    public synchronized long createSession(long slotID, JCEToken token, long flags, SecureRandom secureRandom) {
        JCESession session = new JCESession(slotID, nextSessionId, flags, token, secureRandom);
        // Skip handles still in use, which can happen once the counter has wrapped.
        while (sessions.get(new Long(nextSessionId)) != null) {
            nextSessionId++;
        }
        sessions.put(new Long(nextSessionId), session);
        long    sessionHandle = nextSessionId;

        /* overflow */
        if (nextSessionId >= Long.MAX_VALUE) {
            // The counter restarts at the top of the range, and the increment below makes the next
            // candidate 2. For example, after handle Long.MAX_VALUE is issued, the next try is 2,
            // and the loop above skips any handle still held.
            nextSessionId = 1;
        }

        ++nextSessionId;
        ++sessionCount;
        return sessionHandle;
    }

    /**
     * Returns null for an unknown or removed handle.
     */
    public JCESession getSessionObject(long sessionHandle) {
        return (JCESession)sessions.get(new Long(sessionHandle));
    }

    public synchronized void removeSession(long sessionHandle) {
        sessions.remove(new Long(sessionHandle));
        --sessionCount;
    }

    public synchronized void removeAllSession(long slotID) {
        JCESession session;
        Enumeration keys = sessions.keys();

        while ( keys.hasMoreElements() ) {
            Object obj = keys.nextElement();
            session = (JCESession)sessions.get(obj);
            // Sessions of other slots stay in the table.
            if (session.slotID == slotID) {
                sessions.remove(obj);
            }
        }
        sessionCount = 0;
    }

    public static void addRules(String root, String setter, Digester digester) {
        String path = root + "session-manager";
        // ObjectCreateRule creates the manager when the element opens. SetNextRule then passes it
        // to the parent's setter method when the element closes.
        digester.addRule(path, new ObjectCreateRule("com.lordara.pkcs.pkcs11.jce.JCESessionManager"));
        digester.addRule(path, new SetNextRule(setter, "com.lordara.pkcs.pkcs11.jce.JCESessionManager"));
    }
}
