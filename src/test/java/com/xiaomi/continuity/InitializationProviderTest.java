/*
 * Sets up InitializationProvider under Robolectric, checks the text of its dump, then checks that
 * each data operation on its authority throws.
 */
package com.xiaomi.continuity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class InitializationProviderTest {
    @Test
    public void dumpsTheSdkVersionAndRefusesData() {
        InitializationProvider provider = Robolectric.setupContentProvider(InitializationProvider.class);
        StringWriter out = new StringWriter();
        // The dump text is collected in a StringWriter; the descriptor is null and no arguments
        // are given.
        provider.dump(null, new PrintWriter(out, true), new String[0]);
        // %n yields the platform line separator, so the expectation holds only if the dump ends
        // each of its three lines with that separator.
        assertEquals(String.format("MiContinuitySdk:%n  VERSION_CODE: 3001561%n  VERSION_NAME: 3.1.561.10.1201105%n"), out.toString());

        Uri uri = Uri.parse("content://com.xiaomi.continuity.initialization");
        // Query, insert, update, delete and getType must each throw IllegalStateException for the
        // provider's own Uri.
        assertThrows(IllegalStateException.class, () -> provider.query(uri, null, null, null, null));
        assertThrows(IllegalStateException.class, () -> provider.insert(uri, new ContentValues()));
        assertThrows(IllegalStateException.class, () -> provider.update(uri, new ContentValues(), null, null));
        assertThrows(IllegalStateException.class, () -> provider.delete(uri, null, null));
        assertThrows(IllegalStateException.class, () -> provider.getType(uri));
    }
}
