import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Job: answer questions, the question poll. A finished poll must be handled as a question poll by
 * MojoWorld.onTaskFinished, which clears its flag; otherwise queueTask refuses every later poll. A
 * failed poll shows its Network alert over the question, and Cancel shows the question again.
 */
public class QuestionPollTest {

    static final Pattern POLL = Pattern.compile("GET /world/mojava/c/main\\?sid=\\w+\\s*$", Pattern.MULTILINE);

    @Test
    public void theQuestionPollKeepsRunningAfterItsFirstAnswer() throws Exception {
        QuestionTest.loginAlice();
        QuestionTest.startQuiz();
        final int before = polls();
        // A poll is refused while one is in progress.
        MidletHarness.waitFor(() -> {
            poll();
            return polls() >= before + 2;
        });
        QuestionTest.link("south");   // the question is still shown

        // A poll the server cannot answer shows the Network alert; Cancel shows the question again.
        MidletHarness.server.stop(0);
        MidletHarness.waitFor(() -> {
            poll();
            return MidletHarness.current() instanceof AutoDismissAlert;
        });
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        QuestionTest.link("south");
    }

    /** What the question screen's timer does every 5 s: a poll, unless an alert is shown (a failed poll's). */
    static void poll() {
        synchronized (ChatBase.world) {   // a failed poll's alert and its flag change together
            try {
                if (!MvcController.alertShowing) ChatBase.world.questionScreen.doTimerCallback();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    static int polls() {
        int n = 0;
        for (Matcher m = POLL.matcher(QuestionTest.serverLog); m.find(); ) n++;
        return n;
    }
}
