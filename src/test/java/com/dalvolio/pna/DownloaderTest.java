package com.dalvolio.pna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalvolio.pna.receiver.SelfUpdateReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import stubs.UpdateFtpStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UpdateFtpStandIn ftp;
    private final byte[] apk = "PK\u0003\u0004 pna update 2.1".getBytes();

    @Before
    public void updateServer() throws Exception {
        RobolectricHost.install();
        RobolectricHost.licensed();
        // Downloader keeps the storage path it saw first (static), as on a device, where it never changes
        ShadowEnvironment.setExternalStorageDirectory(new File(Downloader.DOWN_PATH).getParentFile().toPath());
        File plugins = folder.newFolder("plugins");
        Files.write(new File(plugins, "pna.apk").toPath(), apk);
        ftp = new UpdateFtpStandIn(0, folder.getRoot(), "pna", "geheim");
    }

    @After
    public void stop() {
        ftp.close();
    }

    private Intent downloader(String plugins) {
        return new Intent(RobolectricHost.app(), Downloader.class)
                .putExtra("ftp", "127.0.0.1," + ftp.getPort() + ",pna,geheim")
                .putExtra("plugins", plugins);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        RobolectricHost.launch(downloader("2.1.1#com.dalvolio.pna"));
        Intent[] install = new Intent[1];
        assertTrue(RobolectricHost.await(() -> (install[0] = shadowOf(RobolectricHost.app()).getNextStartedActivity()) != null, 60000));

        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.dalvolio.pna.fileprovider", install[0].getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(Downloader.DOWN_PATH, "pna.apk").toPath()));
    }

    @Test
    public void aStalledDownloadIsRetriedOnceAndTheOldOneStaysQuiet() throws Exception {
        // an update server whose first transfer hangs until the download watchdog gives up on it
        AtomicInteger transfers = new AtomicInteger();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        Listener port = listener.createListener();
        factory.addListener("default", port);
        BaseUser account = new BaseUser();
        account.setName("pna");
        account.setPassword("geheim");
        account.setHomeDirectory(folder.getRoot().getAbsolutePath());
        factory.getUserManager().save(account);
        factory.setFtplets(new HashMap<>(Collections.singletonMap("stall", new DefaultFtplet() {
            @Override
            public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) {
                if (transfers.incrementAndGet() == 1) {
                    try {
                        Thread.sleep(40000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return FtpletResult.DEFAULT;
            }
        })));
        FtpServer stalling = factory.createServer();
        stalling.start();
        try {
            RobolectricHost.launch(downloader("2.1.1#com.dalvolio.pna")
                    .putExtra("ftp", "127.0.0.1," + port.getPort() + ",pna,geheim"));
            Intent[] install = new Intent[1];
            assertTrue(RobolectricHost.await(() -> (install[0] = shadowOf(RobolectricHost.app()).getNextStartedActivity()) != null, 60000));
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            RobolectricHost.await(() -> false, 10000);
            assertEquals(2, transfers.get());
        } finally {
            stalling.stop();
        }
    }

    @Test
    public void sameVersionIsNotDownloaded() throws Exception {
        // installed: versionCode 1, versionName 1.0
        RobolectricHost.launch(downloader("1.1.0#com.dalvolio.pna"));
        Activity next = RobolectricHost.nextActivity(5000);

        assertEquals(Splash.class, next.getClass());
        assertEquals(RobolectricHost.app().getString(R.string.no_update_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartAfterTheUpdateSendsTheVersionToTheGate() throws Exception {
        new SelfUpdateReceiver().onReceive(RobolectricHost.app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Activity splash = RobolectricHost.nextActivity(5000);

        assertEquals(Splash.class, splash.getClass());
        String sent = RobolectricHost.db().getToSend().text;
        assertTrue(sent, sent.startsWith("$FRCMD,_#gateid#_,_SendMessage,"));
        assertTrue(sent, sent.contains("pna:1.1.0|"));
    }
}
