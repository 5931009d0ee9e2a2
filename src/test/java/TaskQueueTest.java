import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/** MojoWorld.queueTask: one chat request at a time, polls beside it, one poll at a time (issue 10). */
public class TaskQueueTest {

    @BeforeClass
    public static void logIn() throws Exception {
        ChatRoomTest.startLoggedIn();
    }

    @Test
    public void oneRequestRunsAtATimeWhileOnePollMayRunBesideIt() throws Exception {
        MojoWorld world = ChatBase.world;
        // Holding the MIDlet's lock keeps the first task from taking the connection or finishing.
        synchronized (world) {
            world.queueTask(new ChatLookTask(world, MojoWorld.parser));
            world.queueTask(new Chat1to1Task(world, MojoWorld.parser));         // dropped: Look runs
            world.queueTask(new ChatRefreshTask(world, MojoWorld.parser));      // a poll may run beside it
            world.queueTask(new ChatRefreshTask(world, MojoWorld.parser));      // dropped: one poll at a time
        }
        MidletHarness.waitFor(() -> ChatRoomTest.texts().contains("You are in the ") && !MojoWorld.isConnectionBusy());
        Thread.sleep(500);
        assertEquals(1, MidletHarness.requests("&do=look"));
        assertEquals(0, MidletHarness.requests("&do=1to1"));
        assertEquals(1, MidletHarness.requests("/world/mojava/c/main?sid=" + MojoWorld.sessionId, true));

        // Both finished: the next request and the next poll are taken again.
        world.queueTask(new Chat1to1Task(world, MojoWorld.parser));
        world.queueTask(new ChatRefreshTask(world, MojoWorld.parser));
        MidletHarness.waitFor(() -> MidletHarness.requests("&do=1to1") == 1
                && MidletHarness.requests("/world/mojava/c/main?sid=" + MojoWorld.sessionId, true) == 2);
    }

    /** Each task is queued as soon as the one before has run, i.e. while the Worker finishes it (issue 22). */
    @Test(timeout = 60000)
    public void aTaskQueuedWhileTheWorkerFinishesTheLastOneRuns() throws Exception {
        final AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 2000; i++) {
            ChatBase.world.queueTask(new ScheduledTask(ChatBase.world.chatScreen) {
                public void performTask() { ran.incrementAndGet(); }
                public String getTaskName() { return "CountTask"; }
            });
            while (ran.get() == i) Thread.yield();
        }
    }
}
