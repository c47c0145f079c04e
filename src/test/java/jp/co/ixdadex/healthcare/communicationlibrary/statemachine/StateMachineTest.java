/*
 * Builds state A holding a region with A1 and A2, plus a sibling B, all logging entry and exit,
 * then issues four events asynchronously. It checks that each result arrives in issue order and
 * that the log shows exits innermost first, with a transition's effect between the exit and the
 * entry.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.statemachine;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ixdadex.healthcare.communicationlibrary.statemachine.Interface.IAction;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    @Test
    public void exitsInnermostFirstAndReportsUnhandledEvents() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        IAction in = (s, p) -> log.add("in " + s);
        IAction out = (s, p) -> log.add("out " + s);
        StateMachine m = new StateMachine("t");
        State a = new State(m, in, null, out, "A");
        Region r = a.addRegion();
        State a1 = new State(r, in, null, out, "A1");
        State a2 = new State(r, in, null, out, "A2");
        State b = new State(m, in, null, out, "B");
        a1.setTransition("next", null, a2, (s, p) -> log.add("effect " + p[0]), null);
        // The guard reads the first event argument, so leave with false is refused, while leave
        // with true exits A2, then A, before entering B.
        a.setTransition("leave", (s, p) -> (Boolean) p[0], b, null, null);
        m.active();

        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        Interface.IIssueEventResult result = (e, res) -> results.add(e + "=" + res);
        m.issueEventAsync("next", result, "x");
        m.issueEventAsync("leave", result, false);   // guard refuses
        m.issueEventAsync("unknown", result);
        m.issueEventAsync("leave", result, true);
        for (String expected : new String[]{"next=HANDLED", "leave=UNHANDLED", "unknown=UNHANDLED", "leave=HANDLED"}) {
            // A five-second poll turns a missing result into a null mismatch instead of a hang.
            assertEquals(expected, results.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(List.of("in A", "in A1", "out A1", "effect x", "in A2", "out A2", "out A", "in B"), log);
    }
}
