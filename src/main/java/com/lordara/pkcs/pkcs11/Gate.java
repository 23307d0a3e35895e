package com.lordara.pkcs.pkcs11;

/**
 * A simple lock: a thread acquires the gate before using some resource
 * and releases it when finished. Only one thread at a time can hold the gate.
 */	
class Gate {
    boolean busy = false;
    boolean flag = false;

    /** Waits until the gate is free and then takes it.
     */ 
    public void acquire() throws PKCS11Exception {
        // An already interrupted thread fails at once without waiting. The check also clears the
        // interrupt status.
        if(Thread.interrupted())
            throw new PKCS11Exception("Interrupted");
        synchronized(this) {
            try {
                while(busy)
                    wait();
                busy = true;
            } catch(InterruptedException ie) {
                // Passes on a wakeup this thread may have taken, so another waiter is not left
                // asleep.
                notify();
                throw new PKCS11Exception("Interrupted");
            }
        }
    }
    
    /** Releases the gate for another thread to be able to
     *  acquire it.
     */ 
    public synchronized void release() throws PKCS11Exception {
        // Only the busy state is checked, not which thread took the gate.
        if(!busy)
            throw new PKCS11Exception(417L); // CKR_MUTEX_NOT_LOCKED
        busy = false;
        notify(); // wake one waiting thread
    }
}
