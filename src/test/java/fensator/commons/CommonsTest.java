/*
 * Host-side tests of the commons helpers: ZIP comment and end-record lookup on large, small,
 * non-ZIP and empty files, the read-only set, aborting a running AsyncTask, closing cursors, and
 * finding views by ID under a ViewFlipper. Archives are built with java.util.zip, so offsets
 * follow the standard layout.
 */
package fensator.commons;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import fensator.commons.collection.ImmutableHashSet;
import fensator.commons.utils.AsyncTaskUtils;
import fensator.commons.utils.CursorUtils;
import fensator.commons.utils.ViewUtils;
import fensator.commons.utils.ZipUtils;
import jp.selvonia.hotel2.host.HostRunner;

@RunWith(HostRunner.class)
public class CommonsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void zipCommentAndEndSignatureAreFoundPastTheFirst8KiB() throws IOException {
        // 20000 random bytes barely compress, so the archive is well past 8 KiB and its end record
        // lies beyond the first 8192 bytes.
        File zip = zip("transfer-v2", 20000);
        assertEquals("transfer-v2", ZipUtils.readComment(zip.getPath()));
        // The end-of-central-directory record is 22 bytes plus the comment, so its signature
        // starts that far before the file's end.
        assertEquals(zip.length() - 22 - "transfer-v2".length(), ZipUtils.endSignatureIndex(zip.getPath()));
    }

    @Test
    public void zipWithShortOrNoCommentAndFilesThatAreNoZip() throws IOException {
        assertEquals("ab", ZipUtils.readComment(zip("ab", 10).getPath()));
        File plain = zip(null, 10);
        assertEquals(plain.length() - 22, ZipUtils.endSignatureIndex(plain.getPath()));

        File text = folder.newFile("plain.txt");
        FileOutputStream out = new FileOutputStream(text);
        // 100 zero bytes contain no end signature, so both lookups report absence: null and -1.
        out.write(new byte[100]);
        out.close();
        assertNull(ZipUtils.readComment(text.getPath()));
        assertEquals(-1, ZipUtils.endSignatureIndex(text.getPath()));
        // A zero-length file must give the same results rather than fail on reading too little.
        File empty = folder.newFile("empty.zip");
        assertNull(ZipUtils.readComment(empty.getPath()));
        assertEquals(-1, ZipUtils.endSignatureIndex(empty.getPath()));
    }

    @Test
    public void immutableHashSetIsAReadOnlyCopy() {
        Set<String> source = new HashSet<String>();
        source.add("a");
        Set<String> set = new ImmutableHashSet<String>(source);
        // Added after the set is built; the size of 1 shows the set did not follow the source.
        source.add("b");
        assertEquals(1, set.size());
        assertTrue(set.contains("a") && !set.contains("b"));
        try {
            set.add("c");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // The iterator's remove must also throw, and the size stays 1 afterwards.
        Iterator<String> it = set.iterator();
        it.next();
        try {
            it.remove();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals(1, set.size());
    }

    @Test
    public void asyncTaskIsRunningUntilAborted() throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                started.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
                return null;
            }
        };
        // null and a task not yet executed count as not running, and aborting the unstarted task
        // returns false.
        assertFalse(AsyncTaskUtils.isRunning(null));
        assertFalse(AsyncTaskUtils.abort(task));
        task.execute();
        // Waiting on started ensures doInBackground is underway before isRunning and abort are
        // checked.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(AsyncTaskUtils.isRunning(task));
        assertTrue(AsyncTaskUtils.abort(task));
        assertTrue(task.isCancelled());
        // The interrupted sleep shows abort cancels with interruption, not only by setting the
        // flag.
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void cursorIsClosedAndNullIsIgnored() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
        CursorUtils.close(cursor);
        assertTrue(cursor.isClosed());
        CursorUtils.close(null);
    }

    @Test
    public void viewIsHiddenAndTheAnimatorShowsTheChildWithTheId() {
        Application app = RuntimeEnvironment.getApplication();
        ViewFlipper flipper = new ViewFlipper(app);
        // first (id 1) holds nested (id 3); second (id 2) is a direct child at index 1.
        FrameLayout first = new FrameLayout(app);
        first.setId(1);
        View nested = new View(app);
        nested.setId(3);
        first.addView(nested);
        View second = new View(app);
        second.setId(2);
        flipper.addView(first);
        flipper.addView(second);

        // Id 2 is second's, so the displayed child becomes index 1.
        ViewUtils.setAnimatorDisplayedChild(flipper, 2);
        assertEquals(1, flipper.getDisplayedChild());
        // Id 3 is only nested inside a child and 9 is absent; neither changes the displayed child.
        ViewUtils.setAnimatorDisplayedChild(flipper, 3);
        ViewUtils.setAnimatorDisplayedChild(flipper, 9);
        assertEquals(1, flipper.getDisplayedChild());

        // hideView reaches the nested view 3 and sets it GONE; the missing id 9 changes nothing
        // and second stays visible.
        ViewUtils.hideView(flipper, 3);
        ViewUtils.hideView(flipper, 9);
        assertEquals(View.GONE, nested.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    /** A ZIP made by java.util.zip with one entry of random bytes and the given comment. */
    private File zip(String comment, int size) throws IOException {
        File file = folder.newFile();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry("data.bin"));
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        out.write(data);
        out.closeEntry();
        // Without setComment the archive carries an empty comment, so its end record is exactly
        // the last 22 bytes.
        if (comment != null) {
            out.setComment(comment);
        }
        out.close();
        return file;
    }
}
