/*
 * Checks, under Robolectric's test application context, that Configurations keeps the first-launch
 * flag, the version name and a BackupPathEntity across calls. Each value is written through a
 * setter and read back through the matching getter on the same context.
 */
package cn.fentelin.udrive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.fentelin.udrive.backup.BackupPathEntity;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationsTest {

    @Test
    public void launchStateVersionAndBackupPathAreKept() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new application with no stored state, so the first-launch
        // check holds before setLaunched flips it.
        assertTrue(Configurations.isFirstTimeLaunch(ctx));
        Configurations.setLaunched(ctx);
        assertFalse(Configurations.isFirstTimeLaunch(ctx));

        Configurations.setVersionName("2.1", ctx);
        assertEquals("2.1", Configurations.getVersionName(ctx));

        BackupPathEntity entity = new BackupPathEntity("TYPE=WEBDAV", "WEBDAV:alice@h:80", "/backup", "/backup",
                "phone", "id-1", "/backup/photo", "/backup/video", "/backup/files", "/backup/audio", "/backup/doc", "/backup/wechat");
        Configurations.setBackupPathEntity(entity, ctx);
        // Only four of the twelve constructor arguments are compared after the round trip.
        BackupPathEntity back = Configurations.getBackupPathEntity(ctx);
        assertEquals("WEBDAV:alice@h:80", back.serverId);
        assertEquals("/backup", back.namePath);
        assertEquals("/backup/photo", back.photoCategoryId);
        assertEquals("/backup/wechat", back.wechatBackupPath);
    }
}
