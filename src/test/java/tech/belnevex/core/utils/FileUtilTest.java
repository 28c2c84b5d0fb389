/*
 * Checks that FileUtil.getMimeType maps a lowercase dotted extension to its MIME type and returns
 * text/html when nothing matches, null included.
 */
package tech.belnevex.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Test
    public void mimeTypeFollowsTheExtensionAndFallsBackToHtml() {
        assertEquals("text/css", FileUtil.getMimeType(".css"));
        assertEquals("image/png", FileUtil.getMimeType(".png"));
        // Matching is case-sensitive: the upper-case extension gets the fallback, not text/css.
        assertEquals("text/html", FileUtil.getMimeType(".CSS"));
        assertEquals("text/html", FileUtil.getMimeType(null));
    }
}
