package com.lordara.pkcs.pkcs11;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The mutex of DefaultMutexMethod: a reentrant lock whose unlock throws
 * IllegalMonitorStateException when the caller does not hold it, plus a destroyed flag.
 */
class DefaultMutex extends ReentrantLock {

    boolean destroyed;
}
