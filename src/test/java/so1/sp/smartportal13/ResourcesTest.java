/*
 * Starts CustomDialogActivity with a string resource id in its msg extra and checks that the
 * dialog it shows contains that string's resolved text. The check walks the dialog's view tree
 * with hasText, and no portal server is involved.
 */
package so1.sp.smartportal13;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

/** The resource pipeline: the app's own code inflates its layout and reads its strings. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void customDialogShowsTheMessageFromItsExtras() {
        // The extra is the resource id, an int, not the text.
        Intent i = new Intent().putExtra("msg", R.string.no_network_state);
        CustomDialogActivity a = Robolectric.buildActivity(CustomDialogActivity.class, i).setup().get();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String msg = a.getString(R.string.no_network_state);
        // The non-empty check keeps the match below from passing on an empty TextView.
        assertFalse(msg.isEmpty());
        assertTrue(hasText(d.getWindow().getDecorView(), msg));
    }

    /**
     * Searches the tree depth first and returns true at the first TextView whose characters equal
     * s exactly.
     */
    static boolean hasText(android.view.View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++)
                if (hasText(((android.view.ViewGroup) v).getChildAt(k), s)) return true;
        return false;
    }
}
