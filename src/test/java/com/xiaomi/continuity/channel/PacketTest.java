/*
 * Tests Packet without a channel. Every way of building a packet is fed the same 14 bytes of
 * CONTENT, and every way of reading one back is compared with them. SharingProvider acts as an app
 * sharing a file by content: Uri, which exercises ContextUtil's display-name and provider-type
 * paths.
 */
package com.xiaomi.continuity.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
    private static final byte[] CONTENT = "hello, channel".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * New file in the temporary folder holding CONTENT; the folder rule deletes it after each
     * test.
     */
    private File file(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), CONTENT);
        return file;
    }

    @Test
    public void packetsFromBytesFileAndStreamGiveTheirContentBack() throws Exception {
        Packet bytes = Packet.fromBytes(CONTENT);
        Packet fromFile = Packet.fromFile(file("a.txt"), "doc");
        Packet stream = Packet.fromFileStream(new ByteArrayInputStream(CONTENT), "text/plain", "s");
        // All three hold the same 14 bytes, and none counts as received, since they were built
        // locally.
        for (Packet packet : new Packet[]{bytes, fromFile, stream}) {
            assertArrayEquals(CONTENT, packet.asBytes());
            assertEquals(CONTENT.length, packet.getContentLength());
            assertFalse(packet.isReceived());
        }
        assertEquals("", bytes.getTag());
        assertEquals("doc", fromFile.getTag());
        assertEquals("a.txt", fromFile.getFilename());
        assertEquals("s", stream.getTag());
        // Bytes differ from file, and file from stream, in packet type.
        assertTrue(bytes.getPacketType() != fromFile.getPacketType() && fromFile.getPacketType() != stream.getPacketType());
    }

    @Test
    public void contentIsReadBackThroughEachOutput() throws Exception {
        // Built from a raw descriptor, so no file name or tag is given.
        Packet packet = Packet.fromFile(new FileInputStream(file("in.bin")).getFD());
        File out = folder.newFile("out.bin");
        // The same packet is read three times, so its content can be read back more than once.
        packet.asFile(out);
        assertArrayEquals(CONTENT, Files.readAllBytes(out.toPath()));
        File viaUri = folder.newFile("uri.bin");
        packet.asFile(Uri.fromFile(viaUri));
        assertArrayEquals(CONTENT, Files.readAllBytes(viaUri.toPath()));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        packet.asOutput(output);
        assertArrayEquals(CONTENT, output.toByteArray());

        InputStream input = packet.asInputStream();
        // After reading h and skipping 5, the position is 6, which leaves 8 of the 14 bytes for
        // one bulk read.
        assertEquals(CONTENT[0], input.read());
        assertEquals(5, input.skip(5));
        byte[] buffer = new byte[64];
        int count = input.read(buffer, 0, buffer.length);
        assertEquals(CONTENT.length - 6, count);
        assertEquals(new String(CONTENT, 6, count, StandardCharsets.UTF_8), new String(buffer, 0, count, StandardCharsets.UTF_8));
        // At the end, both reads give -1 and skip gives 0.
        assertEquals(-1, input.read(buffer, 0, buffer.length));
        assertEquals(-1, input.read());
        assertEquals(0, input.skip(1));
    }

    @Test
    public void fromUriNamesTheFileAndItsType() throws Exception {
        // A file Uri takes its name from the last path segment.
        Packet packet = Packet.fromUri(Uri.fromFile(file("photo.png")), "pic");
        assertEquals("photo.png", packet.getFilename());
        assertEquals("pic", packet.getTag());
        assertArrayEquals(CONTENT, packet.asBytes());
    }

    /** Serves one file, as another app shares it. */
    public static class SharingProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets it before setup.
         */
        static File sFile;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row holding the display name, which ContextUtil.getFileName reads as column 0.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"shared.txt"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opening the Uri for reading reaches this, which hands out sFile read-only.
            return ParcelFileDescriptor.open(sFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // What ContextUtil.getMimeType returns for this provider's Uris.
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void fromUriReadsAContentUriUnderItsDisplayName() throws Exception {
        SharingProvider.sFile = file("x");
        // Registers the provider under the authority that the Uri below names.
        Robolectric.setupContentProvider(SharingProvider.class, "com.example.files");
        Packet packet = Packet.fromUri(Uri.parse("content://com.example.files/1"));
        // The name comes from the provider's display name, not from the path segment 1.
        assertEquals("shared.txt", packet.getFilename());
        assertArrayEquals(CONTENT, packet.asBytes());
    }

    @Test
    public void missingFilesAndDiscardedPacketsGiveNoContent() {
        // A missing file gives null from both factories rather than an exception.
        assertNull(Packet.fromUri(Uri.fromFile(new File(folder.getRoot(), "none"))));
        assertNull(Packet.fromFile(new File(folder.getRoot(), "none")));
        Packet packet = Packet.fromBytes(CONTENT);
        packet.discard();
        assertTrue(packet.isDiscarded());
        // Discarding is final for the local packet: neither bytes nor a stream can be had
        // afterwards.
        assertThrows(IllegalStateException.class, packet::asBytes);
        assertThrows(IllegalStateException.class, packet::asInputStream);
    }
}
