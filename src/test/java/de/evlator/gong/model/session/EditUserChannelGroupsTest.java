/*
 * The first test works on the session's edited user group directly: add, sort and remove return
 * true only when they change the group. Rollback brings back the empty group, and commit copies
 * the edited group into user group 1. The second test reaches EditChannelsActivity2 through the
 * menu, registers a new user and submits one channel, then reads the saved channels back through a
 * login request. After the password is changed so the next save is refused, a second submit rolls
 * back and both groups keep only the first channel.
 */
package de.evlator.gong.model.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.tvdigital.app.EditChannelsActivity2;
import de.evlator.tvdigital.model.session.Session;
import de.lorvanix.tvdigital.start.Host;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules under "edit my channels": adding, sorting and removing in the edited user group, commit
 * and rollback, and the save of a logged-in user through SaveSettingsProgressActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class EditUserChannelGroupsTest {

    @Test
    public void editGroupAddSortRemoveCommitRollback() throws Exception {
        final Host host = new Host().start();
        final Session s = (Session) AbstractApplication.getSession(host.top());
        final int[] all = ChannelGroup.ALL_MAIN.getChannels();

        EditChannelGroup g = s.getEditUserChannelGroup();
        assertTrue(g.addChannel(all[0]));
        // Adding a channel that is already present returns false and leaves the group unchanged.
        assertFalse(g.addChannel(all[0]));
        assertTrue(g.addChannel(all[1]));
        assertTrue(g.addChannel(all[2]));
        assertTrue(g.sortChannel(all[2], 0));
        // all[2] is already at position 0, so this move changes nothing and returns false.
        assertFalse(g.sortChannel(all[2], 0));
        assertArrayEquals(new int[] {all[2], all[0], all[1]}, g.getChannels());
        // Position 99 is past the end; the group then reads {all[0], all[1], all[2]}, and removing
        // all[0] leaves {all[1], all[2]}.
        assertTrue(g.sortChannel(all[2], 99));
        assertTrue(g.removeChannel(all[0]));
        assertFalse(g.removeChannel(all[0]));
        assertArrayEquals(new int[] {all[1], all[2]}, g.getChannels());
        assertTrue(s.isEditUserChannelGroupsDirty());

        s.rollbackEditUserChannelGroups();
        assertFalse(s.isEditUserChannelGroupsDirty());
        // Rollback drops the whole edit: the edited group is empty again, as it was on this fresh
        // start.
        assertArrayEquals(new int[0], s.getEditUserChannelGroup().getChannels());

        g = s.getEditUserChannelGroup();
        g.addChannel(all[3]);
        g.addChannel(all[1]);
        s.commitEditUserChannelGroups();
        assertFalse(s.isEditUserChannelGroupsDirty());
        // The committed group keeps the order in which the channels were added.
        assertArrayEquals(new int[] {all[3], all[1]}, s.getUserChannelGroup(1).getChannels());
        // the committed group is not the edited one: later edits don't reach it
        s.getEditUserChannelGroup().removeChannel(all[3]);
        assertArrayEquals(new int[] {all[3], all[1]}, s.getUserChannelGroup(1).getChannels());
    }

    @Test
    public void loggedInSaveGoesToServerRefusedSaveRollsBack() throws Exception {
        final Host host = new Host().start();
        host.step("tap:button_menu");
        host.settle(1000);
        host.show("menu");
        host.step("tap:Sender");
        assertTrue(host.settleUntil(() -> host.top() instanceof EditChannelsActivity2, 5000));
        final EditChannelsActivity2 a = (EditChannelsActivity2) host.top();
        final Session s = (Session) AbstractApplication.getSession(a);
        // The nanoTime suffix gives a user name that no earlier run has registered.
        final String user = "kanal" + System.nanoTime();
        AbstractApplication.getSessionHandler(a).register(user, "geheim", user + "@example.org", new SessionHandler.RegisterListener() {
            @Override public void onRegisterSuccess(String pMessage) { }
            @Override public void onRegisterFailure(String pMessage) { }
        });
        // Waits until registration has given the session a login, so that the submit below goes to
        // the server.
        assertTrue(host.settleUntil(s::hasSession, 5000));
        final int[] all = ChannelGroup.ALL_MAIN.getChannels();

        s.getEditUserChannelGroup().addChannel(all[4]);
        a.onChannelsSubmit();
        // Waits for the committed group to hold the single channel, and the screen must stay open
        // after the save.
        assertTrue(host.settleUntil(() -> s.getUserChannelGroup(1) != null && s.getUserChannelGroup(1).getChannels().length == 1, 5000));
        assertTrue(host.top() == a);
        // Logs in on a pool thread and waits for the JSON reply; its channels array is what the
        // server stored for this user.
        final JSONArray saved = new JSONObject(java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return AbstractSession.requestData("account/login", new JSONObject().put("user", user).put("password", "geheim"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).get()).getJSONArray("channels");
        assertTrue(saved.length() == 1 && saved.getInt(0) == all[4]);

        // the server refuses (wrong password): the edit is rolled back and the person is told
        ((AbstractSession) s).setLogin(user, "falsch");
        s.getEditUserChannelGroup().addChannel(all[5]);
        a.onChannelsSubmit();
        // Waits until the refused save has cleared the dirty flag, back on the same screen.
        assertTrue(host.settleUntil(() -> host.top() == a && !s.isEditUserChannelGroupsDirty(), 5000));
        assertArrayEquals(new int[] {all[4]}, s.getEditUserChannelGroup().getChannels());
        // Both the edited and the committed group still hold only all[4], so all[5] was rolled
        // back.
        assertArrayEquals(new int[] {all[4]}, s.getUserChannelGroup(1).getChannels());
        host.settle(500);
        // Gives the message time to appear, then expects the German text saying the changes could
        // not be saved.
        host.find("Die Änderungen konnten nicht gespeichert werden.");
    }
}
