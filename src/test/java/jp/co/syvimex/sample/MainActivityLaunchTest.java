/*
 * Launches MainActivity under Robolectric and checks its first screen: the introductory text, the
 * SCAN and TORCH button labels, and the textureView preview, which stays invisible until a scan
 * starts.
 */
package jp.co.syvimex.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {

    @Test
    public void launchShowsIntroButtonsAndHiddenPreview() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        String intro = ((TextView) activity.findViewById(R.id.sample_text)).getText().toString();
        // Trimming lets the intro text begin with whitespace.
        assertTrue(intro, intro.trim().startsWith("FABarScanner Android版"));
        assertEquals("SCAN", ((Button) activity.findViewById(R.id.button)).getText().toString());
        assertEquals("TORCH", ((Button) activity.findViewById(R.id.torch)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textureView).getVisibility());
    }
}
