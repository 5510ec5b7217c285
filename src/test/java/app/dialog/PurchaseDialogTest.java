/*
 * Robolectric tests of PurchaseDialog as opened from MainActivity's noAdView. They cover its price
 * label and closing, a cancelled and then a completed purchase through the BillingClient test
 * switches, the store-link dialog when billing is disconnected, and the text chosen for each
 * billing error code. home builds the main screen and clicks imageView16 first. click presses a
 * view inside the dialog and then runs settle.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.bradatra.vd.AppTestBase;
import com.bradatra.vd.R;
import com.bradatra.vd.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.download.AppPrefs;

public class PurchaseDialogTest extends AppTestBase {

    static MainActivity home() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        a.findViewById(R.id.imageView16).performClick();
        settle();
        return a;
    }

    static PurchaseDialog dialog(MainActivity a) {
        return (PurchaseDialog) a.getSupportFragmentManager().findFragmentByTag("purchaseDialog");
    }

    /**
     * Reads the message of whichever dialog was shown last, so each check follows right after the
     * call that shows it.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void click(MainActivity a, int id) {
        dialog(a).requireView().findViewById(id).performClick();
        settle();
    }

    @Test
    public void noAdButtonOpensDialogWithPriceAndCloseDismisses() {
        MainActivity a = home();
        assertNull(dialog(a));
        assertEquals(View.VISIBLE, a.noAdView.getVisibility());
        a.noAdView.performClick();
        settle();
        Button buy = dialog(a).requireView().findViewById(R.id.button12);
        // The buy label is the purchase_now string with the price appended in parentheses.
        assertEquals(a.getString(R.string.purchase_now) + " (" + BillingClient.PREMIUM_PRICE + ")", buy.getText().toString());
        click(a, R.id.close);
        assertNull(dialog(a));
    }

    @Test
    public void buyIsUnpaidByDefaultAndATestPurchaseUnlocks() {
        MainActivity a = home();
        a.noAdView.performClick();
        settle();
        // With no purchase queued, the flow ends cancelled: a message dialog appears,
        // isPrivacyAgreed stays false and noAdView stays visible.
        click(a, R.id.button12);
        assertEquals("The purchase was canceled.", message());
        assertFalse(AppPrefs.isPrivacyAgreed());
        assertEquals(View.VISIBLE, a.noAdView.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Queues a successful purchase for the next flow. It sets isPrivacyAgreed and the "p"
        // pref, shows a toast, records a "premium" purchase event, closes the dialog and hides
        // noAdView.
        BillingClient.setNextFlowPurchases(true);
        click(a, R.id.button12);
        assertTrue(AppPrefs.isPrivacyAgreed());
        assertTrue(AppPrefs.getPrefs().getBoolean("p", false));
        assertEquals(a.getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast());
        boolean sent = false;
        for (Map<String, Object> r : server.records) {
            // Scans every record, so the purchase event need not be the last one logged.
            sent |= "event".equals(r.get("kind")) && "purchase".equals(r.get("e")) && "premium".equals(r.get("sku"));
        }
        assertTrue(sent);
        assertNull(dialog(a));
        assertEquals(View.GONE, a.noAdView.getVisibility());
    }

    @Test
    public void disconnectedBillingShowsStoreLinkDialog() {
        // Set before home, so the billing connection already reports SERVICE_DISCONNECTED when the
        // dialog opens.
        BillingClient.setConnectionResponse(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        MainActivity a = home();
        // A launcher entry for the store package, so the dialog's link resolves to an activity.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending"), store);
        a.noAdView.performClick();
        settle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message().startsWith(a.getString(R.string.purchase_disconnected)));
        Button link = d.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.go_to_google_play), link.getText().toString());
        // The link closes the alert and starts an activity in the store package.
        link.performClick();
        settle();
        assertFalse(d.isShowing());
        assertEquals("com.android.vending", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        click(a, R.id.close);
    }

    @Test
    public void billingErrorCodesPickTheirText() {
        MainActivity a = home();
        a.noAdView.performClick();
        settle();
        PurchaseDialog p = dialog(a);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a network, -1 gives purchase_disconnected, while 2 and 5 show the message passed
        // in.
        p.showBillingError(-1, "m");
        assertEquals(a.getString(R.string.purchase_disconnected), message());
        p.showBillingError(2, "m");
        assertEquals("m", message());
        p.showBillingError(5, "m");
        assertEquals("m", message());
        // Removing the active network turns both -1 and 2 into no_network.
        shadowOf(cm).setActiveNetworkInfo(null);
        p.showBillingError(-1, "m");
        assertEquals(a.getString(R.string.no_network), message());
        p.showBillingError(2, "m");
        assertEquals(a.getString(R.string.no_network), message());
        // play services are missing here: their own resolution dialog and the text as a toast
        p.showBillingError(3, "m");
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
