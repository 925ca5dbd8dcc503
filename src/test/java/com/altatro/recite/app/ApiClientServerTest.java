package com.altatro.recite.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altatro.recite.support.ReciteApi;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientServerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("recite.server", StandInServer.start());
    }

    @AfterClass
    public static void forgetServer() {
        System.clearProperty("recite.server");
    }

    @Test
    public void signedInUserUploadsAvatar() throws Exception {
        assertTrue(ReciteApi.login("demo", "demo1234") == 1);
        File png = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0});
        out.close();
        assertTrue(ApiClient.getInstance().uploadAvatar(png));
    }

    @Test
    public void errorStatusBecomesSyncException() throws Exception {
        try {
            ApiClient.getInstance().fetchString("http://api.reciteapp.example/api/v2/no/such/route");
            fail();
        } catch (SyncException e) {
            assertTrue(e.getMessage().startsWith("Error response 404"));
        }
        assertFalse(ApiClient.getInstance().requestSucceeds("http://api.vocabapp.example/api/v2/studyword/feedback?wordId=&bookId="));
    }
}
