package net.callevia.api.thread;

/** Which kind of Threadcore thread the caller is on. */
public enum ThreadDomain {
    /** The server thread. */
    GLOBAL,
    /** A region worker ticking one region. */
    REGION,
    /** The async pool, which works on snapshots only. */
    ASYNC,
    /** A thread Threadcore has not tagged. */
    UNKNOWN
}
