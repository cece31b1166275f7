/*
 * Tests LocalServer on a JUnit temporary folder: listing with and without a filter, folder
 * creation and its callbacks, and transmit copying a folder tree, both fresh and resumed from a
 * queue of files left to send. Transfers go through TestTask, built from source and destination
 * server names, parent folders and the item name. Both copy tests expect transmit to return 8.
 */
package cn.fentelin.unetworking.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.fentelin.unetworking.transport.callback.CreateFolderCallback;
import cn.fentelin.unetworking.transport.data.SmartPath;
import cn.fentelin.unetworking.transport.model.adapters.LocalFileAdapter;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import cn.fentelin.unetworking.transport.model.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;

    @Before
    public void setUp() {
        server = new LocalServer(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a SmartPath with the file's path in both path slots and its flag set to true.
     */
    private static SmartPath path(File f) {
        return new SmartPath(f.getPath(), f.getPath(), true);
    }

    @Test
    public void listKeepsWhatTheFilterAccepts() throws Exception {
        tmp.newFile("a.jpg");
        tmp.newFile("b.txt");
        tmp.newFolder("c");
        // The filter keeps files only, so folder c is dropped; with a null filter all three
        // entries come back.
        AbsFile[] files = server.listFiles(path(tmp.getRoot()), f -> f.isFile(), null);
        List<String> names = new ArrayList<>();
        for (AbsFile f : files) names.add(f.getFileName());
        // Sorted so that the assertion does not depend on listing order.
        names.sort(null);
        assertEquals(List.of("a.jpg", "b.txt"), names);
        assertEquals(3, server.listFiles(path(tmp.getRoot()), null, null).length);
    }

    @Test
    public void createFolderReportsNewOrExisting() {
        final List<String> calls = new ArrayList<>();
        // Each callback appends a tag, so the list records which outcome fired and in what order.
        CreateFolderCallback cb = new CreateFolderCallback() {
            public void onSuccess(SmartPath p) { calls.add("new " + p.getLastName()); }
            public void onFolderExists(SmartPath p) { calls.add("exists " + p.getLastName()); }
            public void onFailed(SmartPath p) { calls.add("failed"); }
        };
        // The first call makes x and reports onSuccess; the second finds it and reports
        // onFolderExists; both calls return a non-null result.
        assertNotNull(server.createFolder(path(tmp.getRoot()), "x", cb));
        assertNotNull(server.createFolder(path(tmp.getRoot()), "x", cb));
        assertEquals(List.of("new x", "exists x"), calls);
        assertEquals(true, new File(tmp.getRoot(), "x").isDirectory());
    }

    @Test
    public void transmitCopiesAFolderTree() throws Exception {
        File src = tmp.newFolder("src");
        File tree = new File(src, "tree");
        new File(tree, "sub").mkdirs();
        byte[] one = "hello".getBytes();
        // 100,000 bytes of values that repeat every 256, so a wrong or shifted byte in the copy
        // shows up in the comparison.
        byte[] two = new byte[100_000];
        for (int i = 0; i < two.length; i++) two[i] = (byte) i;
        Files.write(new File(tree, "one.txt").toPath(), one);
        Files.write(new File(tree, "sub/two.bin").toPath(), two);
        File dest = tmp.newFolder("dest");

        // Source and destination are both the local server; the task copies src/tree into dest, so
        // the results land under dest/tree.
        TestTask task = new TestTask(LocalServer.SERVER_STR, LocalServer.SERVER_STR,
                src.getPath(), dest.getPath(), "tree", 0, true, 1);
        assertEquals(8, server.transmit(task, false));

        assertArrayEquals(one, Files.readAllBytes(new File(dest, "tree/one.txt").toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(dest, "tree/sub/two.bin").toPath()));
        // Both totals are the sum of the two files, 5 + 100,000 = 100,005 bytes; the folders add
        // nothing.
        assertEquals(one.length + two.length, task.getTotalTransmittedSize());
        assertEquals(one.length + two.length, task.getFileSize());
    }

    @Test
    public void resumedCopyPutsARootFileLeftAfterASubFolderFileInTheRoot() throws Exception {
        File src = tmp.newFolder("src");
        File tree = new File(src, "tree");
        new File(tree, "sub").mkdirs();
        Files.write(new File(tree, "one.txt").toPath(), "hello".getBytes());
        Files.write(new File(tree, "sub/two.bin").toPath(), "world".getBytes());
        File dest = tmp.newFolder("dest");
        // dest/tree already exists, as it would after a transfer stopped part way.
        new File(dest, "tree").mkdir();

        // paused with both files still to send, the sub-folder's first
        TestTask task = new TestTask(LocalServer.SERVER_STR, LocalServer.SERVER_STR,
                src.getPath(), dest.getPath(), "tree", 0, true, 1);
        // The queue holds the files still to send, the sub-folder's file first; each must land at
        // its own relative path, not in the folder of the file sent before it.
        task.getSubFileToTransQueue().add(new LocalFileAdapter(server, new File(tree, "sub/two.bin")));
        task.getSubFileToTransQueue().add(new LocalFileAdapter(server, new File(tree, "one.txt")));
        // Called with true and an already filled queue, unlike the fresh copy above, which passes
        // false and an empty queue.
        assertEquals(8, server.transmit(task, true));

        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "tree/one.txt").toPath())));
        assertEquals("world", new String(Files.readAllBytes(new File(dest, "tree/sub/two.bin").toPath())));
        // one.txt must stay in the tree root and not follow two.bin into sub.
        assertFalse(new File(dest, "tree/sub/one.txt").exists());
    }
}
