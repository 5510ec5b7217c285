/*
 * Full-width purchase dialog for the premium item. On view creation it connects to billing and
 * queries the inventory; on success it appends the item's price to the buy button, and a failed
 * connection or query opens a non-cancelable disconnect dialog. The buy button repeats the connect
 * step and then launches the purchase flow. A completed purchase is recorded and closes the
 * dialog, while errors are turned into dialogs by showBillingError. The host ResultListener hears
 * true when the fragment attaches and false after it is dismissed.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.bradatra.vd.App;
import com.bradatra.vd.R;

import app.download.AppPrefs;
import app.download.BillingManager;
import app.download.NetworkUtils;
import app.download.ResultListener;
import app.ads.EventTracker;

public class PurchaseDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener
{
    /**
     * Optional; when null, a purchase only closes the dialog.
     */
    public Runnable onPurchased;
    /**
     * Receives true from onAttach and false from onDismiss; when null, neither call is made.
     */
    public ResultListener host;
    /**
     * Set in onAttach from the attaching context. showBillingError reads its strings and network
     * state through this field.
     */
    public Activity activity;


    public static PurchaseDialog newInstance(ResultListener host,
                                             Runnable onPurchase)
    {
        PurchaseDialog dialog = new PurchaseDialog();
        dialog.onPurchased = onPurchase;
        dialog.host = host;
        return dialog;
    }

    @Override
    public void onStart()
    {
        // The window exists only after the base call, which is why sizing happens here: width
        // fills the screen and height wraps the content.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final Button button = view.findViewById(R.id.button12);
        button.setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);

        BillingManager.getInstance().ensureConnected(new BillingManager.PurchaseCallback()
        {
            @Override
            public void onResult(boolean isSuccess, int code, String token)
            {
                // The spinner is hidden as soon as the connection attempt answers, whether it
                // succeeded or not.
                view.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                if (!isSuccess)
                {
                    // On failure, the third argument carries the text appended to the disconnect
                    // message.
                    showDisconnectedDialog(token);
                }
                else
                {
                    BillingManager.getInstance().queryInventory(new BillingManager.PurchaseCallback()
                    {
                        @Override
                        public void onResult(boolean isSuccess,
                                             int code,
                                             String msg)
                        {
                            if (!isSuccess)
                            {
                                showDisconnectedDialog(msg);
                            }
                            else
                            {
                                // Only an entry whose d.c() equals premium changes the label, to
                                // the purchase text followed by d.b() in parentheses. With no such
                                // entry, the label keeps its layout text.
                                for (SkuDetails d : BillingManager.getInstance().getSkuDetails())
                                {
                                    if ("premium".equals(d.c()))
                                    {
                                        button.setText(App.instance.getText(R.string.purchase_now) + " (" + d.b() + ")");
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Needs activity, which onAttach sets.
     */
    public final void showBillingError(int resultCode, String message)
    {
        Context context = activity;
        // Codes not listed keep the caller's message. For -1 the message is always replaced, using
        // the offline text when NetworkUtils.isConnected2 is false. For 2 it is replaced only when
        // offline, so a code 2 while connected shows the original message in the generic dialog.
        switch (resultCode)
        {
        case -1:
            if (!NetworkUtils.isConnected2(context))
            {
                message = context.getString(R.string.no_network);
            }
            else
            {
                message = context.getString(R.string.purchase_disconnected);
            }
            break;
        case 2:
            if (!NetworkUtils.isConnected2(context))
            {
                message = context.getString(R.string.no_network);
            }
            break;
        case 3:
            message = context.getString(R.string.billing_unavailable);
            break;
        }

        // Code 3 never falls through to the generic dialog below. If getActivity() is null, nothing is
        // shown.
        if (resultCode == 3)
        {
            if (getActivity() != null)
            {
                com.google.android.gms.common.GoogleApiAvailability availability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
                int errorCode = availability.isGooglePlayServicesAvailable(getActivity());
                // When the error code is nonzero and user-resolvable, its error dialog and a long toast are shown
                // instead of the store prompt.
                if (errorCode != 0 && availability.isUserResolvableError(errorCode))
                {
                    availability.getErrorDialog(getActivity(), errorCode, 9000).show();
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached when Play services report success or an error the user cannot resolve.
                // The dialog is non-cancelable, its text is the failure line plus the chosen
                // message, and its button opens the services' store page.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setCancelable(false);
                builder.setTitle(R.string.gp_expired);
                builder.setMessage(getActivity().getString(R.string.purchase_failed2) + "\n" + message);
                builder.setPositiveButton(R.string.go_to_google_play,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i)
                        {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse
                                ("market://details?id=com.google.android.gms"));
                            startActivity(intent);
                        }
                    }).create().show();
                return;
            }
        }
        else if (getActivity() != null)
        {
            // Every other code gets a plain failure dialog with the message and a close button,
            // shown only while the fragment is attached.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.purchase_failed2);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Connects first on every call. A connection failure and a purchase-flow error both go to
     * showBillingError with the returned code and text.
     */
    public final void startPurchase(final String sku)
    {
        BillingManager.getInstance().ensureConnected(new BillingManager.PurchaseCallback()
        {
            @Override
            public void onResult(boolean isSuccess,
                                 int resultCode,
                                 String token)
            {
                if (isSuccess)
                {
                    BillingManager.getInstance().launchPurchaseFlow(PurchaseDialog.this.getActivity(),
                        sku,
                        new BillingManager.PurchaseListener()
                    {
                        // Nothing is done here; the completed purchase is handled in onPurchased.
                        @Override
                        public void onSuccess()
                        {
                        }

                        @Override
                        public void onPurchased(String orderId,
                                                String token,
                                                String purchasedSku)
                        {
                            // This sets the same privacy flag that MediaListDialog reads to decide
                            // whether to show its notice.
                            AppPrefs.setPrivacyAgreed(true);
                            Context context = PurchaseDialog.this.getContext();
                            Toast.makeText(context, R.string.purchase_success,
                                Toast.LENGTH_LONG).show();

                            // The event records the requested sku rather than purchasedSku,
                            // together with the order id and the callback's token.
                            EventTracker.logEvent("purchase",
                                "order_id", orderId,
                                "sku", sku,
                                "token", token);

                            // onPurchased runs after dismiss.
                            dismiss();
                            if (onPurchased != null)
                            {
                                onPurchased.run();
                            }
                        }

                        @Override
                        public void onError(int resultCode,
                                            String token)
                        {
                            // Flow errors use the same code-to-message mapping as connection
                            // failures.
                            showBillingError(resultCode, token);
                        }
                    });
                }
                else
                {
                    showBillingError(resultCode, token);
                }
            }
        });
    }

    public final void showDisconnectedDialog(String token)
    {
        // Needs the fragment attached, since getActivity is used directly for the builder and the
        // message.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setTitle(R.string.google_payment_disconnect);
        builder.setMessage(getActivity().getString(R.string.purchase_disconnected) + "\n" + token);
        builder.setPositiveButton(R.string.go_to_google_play, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                Activity context = getActivity();
                if (context != null)
                {
                    // The store app is launched only when its launch intent resolves; the dialog
                    // is dismissed either way.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage
                        ("com.android.vending");
                    if (intent != null)
                    {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The attaching context must be an Activity, or the cast fails before the host is
        // notified.
        activity = (Activity)context;
        if (host != null)
        {
            host.onResult(true);
        }
    }


    @Override
    public void onClick(View view)
    {
        // Both ids are wired to this listener in onViewCreated. The buy button always requests the
        // premium item, the same entry whose price is shown on it.
        switch (view.getId())
        {
            case R.id.close:
                dismiss();
                break;
            case R.id.button12:
                startPurchase("premium");
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The base dismissal runs before the host hears false.
        super.onDismiss(dialog);
        if (host != null)
        {
            host.onResult(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_purchase, container, false);
    }


}
