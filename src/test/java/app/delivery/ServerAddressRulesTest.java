/*
 * Checks the static address normalizers of MainActivity and DeliveryUploader, and which raw clips
 * DeliveryUploader.getStatusMessageIds picks for a count.
 */
package app.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norveza.deliveryupload.MainActivity;
import com.norveza.deliveryupload.R;

import org.junit.Test;

/** How server addresses are written down, and which voice clips a scan outcome plays. */
public class ServerAddressRulesTest {
    @Test
    public void anAddressGetsASchemeAndLosesTrailingSlashes() {
        assertEquals("http://depot.local:8788", MainActivity.normalizeBaseUrl("  depot.local:8788// "));
        assertEquals("https://x.example", MainActivity.normalizeBaseUrl("https://x.example/"));
        assertEquals("", MainActivity.normalizeBaseUrl(null));
    }

    @Test
    public void loopbackAndOldLanAddressesGoToTheBuiltInServerForUploads() {
        // The loopback and LAN addresses on port 8787 are redirected with or without a trailing
        // slash, while the same loopback host on 8788 is kept as written.
        assertEquals(DeliveryUploader.AutoServerUrl, DeliveryUploader.normalizeServerUrl("http://127.0.0.1:8787/"));
        assertEquals(DeliveryUploader.AutoServerUrl, DeliveryUploader.normalizeServerUrl("http://192.168.1.87:8787"));
        assertEquals("http://127.0.0.1:8788", DeliveryUploader.normalizeServerUrl("http://127.0.0.1:8788"));
    }

    @Test
    public void aCountPlaysItsNumberAndOutOfRangeFallsBack() {
        // A count of 1 maps to one clip, 500 with the flag set maps to two clips, and 501 falls
        // back to the single fallback clip.
        assertArrayEquals(new int[] {R.raw.status_0409}, DeliveryUploader.getStatusMessageIds(1, false));
        assertArrayEquals(new int[] {R.raw.status_0908, R.raw.status_0400}, DeliveryUploader.getStatusMessageIds(500, true));
        assertArrayEquals(new int[] {R.raw.status_fallback}, DeliveryUploader.getStatusMessageIds(501, false));
    }
}
