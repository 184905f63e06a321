/*
 * Drives WorkspaceCommandManager's poll loop against a scripted console and checks which
 * activities the commands start and what is posted back. Each run posts a status message first. A
 * command reply makes the manager act and then post again with the command id. Once the scripted
 * replies run out, the console answers with empty bytes, and the runs in these tests end there.
 */
package com.lanrilor.workspace.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.lanrilor.bizlib.command.CommandMessage;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.lanrilor.test.HostXml.class)
public class WorkspaceCommandManagerTest {

    /** Answers each poll with the next reply a console would send; the real send is blocked by the decoder stand-in. */
    private static class Console extends WorkspaceCommandManager {
        /**
         * Replies handed out in order, one per send.
         */
        final Deque<String> replies;
        /**
         * Post bodies in send order, used to check the reported statuses.
         */
        final List<String> posted = new ArrayList<>();

        Console(String... replies) {
            this.replies = new ArrayDeque<>(Arrays.asList(replies));
        }

        @Override
        protected boolean sendCommandMessage(CommandMessage message) {
            posted.add(new String(message.getPostData()));
            String reply = replies.poll();
            // Once the queue is empty, the reply is an empty byte array.
            message.onResponse((reply == null ? "" : reply).getBytes());
            return true;
        }
    }

    /**
     * For example, command("42", 1) gives <cmd><id>42</id><type>1</type><target>0</target></cmd>.
     * In these tests type 1 opens the launcher with a clear extra and type 4 brings the launcher
     * back.
     */
    private static String command(String id, int type) {
        return "<cmd><id>" + id + "</id><type>" + type + "</type><target>0</target></cmd>";
    }

    @Test
    public void clearPasscodeCommandOpensTheLauncherToClearAndIsReportedDone() {
        Console console = new Console(command("42", 1));
        console.run();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("clear"));
        assertEquals(2, console.posted.size());
        // The first post reports status 0 with no command id; the second reports status 1 for
        // command 42 after it has run.
        assertTrue(console.posted.get(0), console.posted.get(0).contains("<status>0</status>") && !console.posted.get(0).contains("cmdId"));
        assertTrue(console.posted.get(1), console.posted.get(1).contains("<status>1</status><cmdId>42</cmdId>"));
    }

    @Test
    public void lockCommandBringsBackTheLauncherOnlyWhileTheWorkspaceShows() {
        // With the workspace deactivated, the lock command starts nothing.
        WorkspaceApp.deactivate();
        new Console(command("3", 4)).run();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        WorkspaceApp.activate();
        new Console(command("4", 4)).run();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
        assertTrue(!started.hasExtra("clear"));
    }

    @Test
    public void aCommandRepeatedUnderTheSameIdRunsOnce() {
        // The same id arrives twice, and only the first copy starts an activity.
        new Console(command("7", 1), command("7", 1)).run();

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aCommandWithAnUnreadableTypeRunsNothing() {
        // A type that is not a number runs no command, and no second post follows the first.
        Console console = new Console("<cmd><id>9</id><type>lock</type></cmd>");
        console.run();

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, console.posted.size());
    }
}
