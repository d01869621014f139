/*
 * Checks how ThreadContextHolder and ThreadContext treat the server thread compared with any other
 * thread. On the server thread, requests for REGION or a region id have no effect and the thread
 * stays GLOBAL. A second thread starts as UNKNOWN and may take GLOBAL without becoming the
 * recognised main thread. It may also take REGION with its own region id.
 */
package net.callevia.core.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.Main;
import net.callevia.api.thread.ThreadContext;
import net.callevia.api.thread.ThreadDomain;

import org.junit.jupiter.api.Test;

class ThreadContextHolderTest {
    @Test
    void serverThreadStaysGlobalAndIsTheOnlyRecognisedMainThread() throws Exception {
        Main.launch();
        Main.start(); // this thread becomes the server thread

        assertEquals(ThreadDomain.GLOBAL, ThreadContext.current());
        assertTrue(ThreadContext.isRecognisedMainThread());
        ThreadContextHolder.set(ThreadDomain.REGION); // refused on the server thread
        assertEquals(ThreadDomain.GLOBAL, ThreadContextHolder.get());
        // Like the domain change, this has no effect, so regionId stays null.
        ThreadContextHolder.setRegionId("minecraft:overworld/0,0");
        assertNull(ThreadContextHolder.regionId());
        ThreadContextHolder.clear(); // known server thread: current() no longer asks the provider
        assertEquals(ThreadDomain.GLOBAL, ThreadContext.current());

        List<Object> seen = new ArrayList<>();
        Thread other = new Thread(() -> {
            seen.add(ThreadContext.current());
            ThreadContextHolder.set(ThreadDomain.GLOBAL);
            seen.add(ThreadContext.current());
            seen.add(ThreadContext.isRecognisedMainThread()); // the live server thread is not replaced
            ThreadContextHolder.set(ThreadDomain.REGION);
            ThreadContextHolder.setRegionId("r");
            seen.add(ThreadContext.current());
            seen.add(ThreadContextHolder.regionId());
        });
        other.start();
        other.join();
        // The thread is joined before the check, so the list holds its full sequence. Its settings
        // apply to it alone, and this thread remains the recognised one.
        assertEquals(List.of(ThreadDomain.UNKNOWN, ThreadDomain.GLOBAL, false, ThreadDomain.REGION, "r"), seen);
        assertTrue(ThreadContext.isRecognisedMainThread());
    }
}
