/*
 * Checks two rules that login rests on. A Settings record written at each version from 1 to 4 must
 * read back with just the fields that version carries. connectionAllowed must grant a connection
 * according to the connected state, the busy flag and a three-minute pause. The second test sets
 * the static connected flag directly and, by reflection, the private time of the last grant.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;

/** Job: log in (issue 8): the settings record and the connection granting it rests on. */
public class LoginRulesTest {

    @Test
    public void settingsRecordIsReadBackInEveryVersion() throws Exception {
        // Version 2 adds gender, version 3 showNetworkHelp and version 4 the install ID; a field
        // the version lacks reads back as M, true or an empty install ID, whatever was written.
        String[] expected = {
            "Settings: version=1; name=bob; password=PW; gender=M; showNetworkHelp=true; installID=",
            "Settings: version=2; name=bob; password=PW; gender=F; showNetworkHelp=true; installID=",
            "Settings: version=3; name=bob; password=PW; gender=F; showNetworkHelp=false; installID=",
            "Settings: version=4; name=bob; password=PW; gender=F; showNetworkHelp=false; installID=ABCDEFGHIJKLMNOP",
        };
        for (int version = 1; version <= 4; version++) {
            Settings written = new Settings("bob", "PW", "F", false);
            written.setInstallID("ABCDEFGHIJKLMNOP");
            written.setVersion(version);
            Settings read = new Settings();
            read.fromByteArray(written.toByteArray());
            assertEquals(expected[version - 1], read.toString());
        }

        // an unknown version is neither written nor read
        try {
            new Settings().toByteArray();
            fail("version 0 written");
        } catch (RecordException e) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only an int 5 is written, enough for fromByteArray to meet a version past 4 and throw.
        new DataOutputStream(bytes).writeInt(5);
        try {
            new Settings().fromByteArray(bytes.toByteArray());
            fail("version 5 read");
        } catch (RecordException e) {
        }
    }

    @Test
    public void connectionAllowedGrantsByConnectedStateBusyFlagAndSlowPause() throws Exception {
        MojoWorld world = new MojoWorld();

        // not connected: only a login (bConnectIfSlow) may connect
        MojoWorld.connected = false;
        assertFalse(world.connectionAllowed(false));
        assertTrue(world.connectionAllowed(true));

        // connected and idle: everyone; busy: no one, until 3 minutes after the last grant
        MojoWorld.connected = true;
        assertTrue(world.connectionAllowed(false));
        world.signalConnection("test");
        assertFalse(world.connectionAllowed(false));
        assertFalse(world.connectionAllowed(true));
        Field lastGrant = MojoWorld.class.getDeclaredField("mlLastConnectionAllowedTime");
        lastGrant.setAccessible(true);
        // 180001 ms is one past 3 × 60000, so the last grant lies just beyond the three-minute
        // pause and the busy flag no longer blocks.
        lastGrant.setLong(null, System.currentTimeMillis() - 180001);
        assertTrue(world.connectionAllowed(false));
        assertFalse("a grant restamps the time", world.connectionAllowed(false));
    }
}
