/*
 * Tests the privacy and terms dialog that ShowPrivacy opens as a DialogFragment tagged "protocol".
 * Choices reach observers registered on the UniIndeSDK singleton as onProtocol(accept). The tests
 * click the dialog's buttons and check which page is visible, whether the dialog closed, and what
 * the observer heard. They also cover a recreated activity and the locale-dependent terms link.
 */
package com.galvadex.abi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.galnotra.sdk.uni.inde.R;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.observer.UniIndeSDKObserver;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The privacy/terms dialog that C# shows through ShowPrivacy. */
public class ProtocolDialogTest extends Game {

    /** Holds what the observers last heard from the dialog. */
    private static boolean[] observeProtocol() {
        // A one-element array lets the anonymous observer write a value the test can read back. It
        // starts false, so a later assertTrue proves the callback ran with true.
        final boolean[] accepted = {false};
        UniIndeSDK.getInstance().addObserver(new UniIndeSDKObserver() {
            @Override
            protected void onProtocol(boolean accept) {
                accepted[0] = accept;
            }
        });
        return accepted;
    }

    private static Dialog showPrivacy(final UnityPlayerActivity activity) throws Exception {
        activity.ShowPrivacy("");
        // The fragment may not be attached when ShowPrivacy returns, so the test waits until the
        // tag can be found.
        await(() -> activity.getFragmentManager().findFragmentByTag("protocol") != null);
        return protocolDialog(activity);
    }

    private static Dialog protocolDialog(UnityPlayerActivity activity) {
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("protocol")).getDialog();
        // Asserting the dialog is showing keeps later clicks from passing against a hidden dialog.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void cancelShowsTheSecondPageAndAgreeAccepts() throws Exception {
        UnityPlayerActivity activity = start().get();
        boolean[] accepted = observeProtocol();
        Dialog dialog = showPrivacy(activity);
        View firstPage = dialog.findViewById(R.id.ll_domestic_protocol_content_1);
        View secondPage = dialog.findViewById(R.id.ll_domestic_protocol_content_2);
        assertEquals(View.GONE, secondPage.getVisibility());
        // Cancel does not close the dialog; it swaps the first page for the second.
        dialog.findViewById(R.id.btn_protocol_cancle).performClick();
        assertEquals(View.GONE, firstPage.getVisibility());
        assertEquals(View.VISIBLE, secondPage.getVisibility());
        dialog.findViewById(R.id.btn_protocol_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(accepted[0]);
    }

    @Test
    public void agreeAcceptsAfterTheDeviceRotates() throws Exception {
        ActivityController<UnityPlayerActivity> game = start();
        boolean[] accepted = observeProtocol();
        showPrivacy(game.get());
        // Recreation builds a new activity instance, so the dialog is looked up again through the
        // new activity's fragment manager. The observer lives on the SDK singleton and still hears
        // the choice.
        game.recreate(); // the manifest leaves rotation to Android, which recreates the activity
        // After recreation the confirm button, not agree, reports acceptance.
        protocolDialog(game.get()).findViewById(R.id.btn_protocol_confirm).performClick();
        assertTrue(accepted[0]);
    }

    @Test
    @Config(qualifiers = "ja")
    public void termsLinkOpensTheBrowserForTheLocale() throws Exception {
        UnityPlayerActivity activity = start().get();
        TextView content = showPrivacy(activity).findViewById(R.id.protocol_content);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The selected parameter carries the device language set by the ja qualifier, while locale
        // stays en-US.
        assertEquals("https://www.gamepublisher.example/termofservice?locale=en-US&selected=ja", browser.getDataString());
    }
}
