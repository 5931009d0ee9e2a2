import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** MojoWorld.queueTask: one chat request at a time, polls beside it, one poll at a time (issue 10). */
public class TaskQueueTest {

    @Test
    public void oneRequestRunsAtATimeWhileOnePollMayRunBesideIt() throws Exception {
        ChatRoomTest.startLoggedIn();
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
        assertEquals(1, MidletHarness.requests("/world/mojava/c/main?sid=" + MojoWorld.serverUrl, true));

        // Both finished: the next request and the next poll are taken again.
        world.queueTask(new Chat1to1Task(world, MojoWorld.parser));
        world.queueTask(new ChatRefreshTask(world, MojoWorld.parser));
        MidletHarness.waitFor(() -> MidletHarness.requests("&do=1to1") == 1
                && MidletHarness.requests("/world/mojava/c/main?sid=" + MojoWorld.serverUrl, true) == 2);
    }
}
