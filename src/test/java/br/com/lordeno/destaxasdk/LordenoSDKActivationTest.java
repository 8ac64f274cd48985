/*
 * Drives LordenoSDK.activateTerminal against a local LicenceServer, then checks the request that
 * server logged and the events RecordingListener recorded. setUp must start the server and point
 * the ActivationRepository URL property at it before the SDK is built. tearDown stops the server
 * and clears the property so no later test inherits the URL. Two entry points are covered: the
 * overload that takes the subscription and calls the server at once, and the one-argument overload
 * that first asks for the subscription in a dialog, where OK sends it and Cancel aborts without a
 * request.
 */
package br.com.lordeno.destaxasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.lordeno.destaxasdk.resources.activation.repository.ActivationRepository;
import standin.LicenceServer;

/**
 * Activation from LordenoSDK against the stand-in licence server, which always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LordenoSDKActivationTest
{
    private static final String DOCUMENT = "12.345.678/0001-95";

    private LicenceServer server;
    private Activity activity;
    private RecordingListener listener;
    private LordenoSDK sdk;

    @Before
    public void setUp() throws Exception
    {
        server = new LicenceServer();
        server.start();
        // Set before new LordenoSDK below, so the activation code reads this server's URL rather
        // than its default.
        System.setProperty(ActivationRepository.URL_PROPERTY, server.getBaseUrl());
        activity = TestHost.on("GPOS700");
        // The subscription prompt is an androidx AlertDialog, which needs an AppCompat theme on
        // its activity to inflate.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        listener = new RecordingListener();
        sdk = new LordenoSDK(activity, listener, activity);
    }

    @After
    public void tearDown()
    {
        server.stop();
        System.clearProperty(ActivationRepository.URL_PROPERTY);
    }

    /**
     * Shared check for a refused activation: exactly one GET carrying both query values, the
     * refusal text surfacing as progress before the abort, and no establishment data stored
     * afterwards.
     */
    private void assertRefused(String subscription) throws InterruptedException
    {
        assertTrue(listener.awaitFinish(20));
        assertEquals(1, server.requests().size());
        LicenceServer.Request request = server.requests().get(0);
        assertEquals("GET", request.method);
        assertTrue(request.query, request.query.contains("identifier=" + DOCUMENT));
        assertTrue(request.query, request.query.contains("subscription_code=" + subscription));
        // The refusal's own text reaches the host before the abort.
        int refusal = -1;
        int abort = listener.events.indexOf("onAbort -11");
        // Keeps the last onProgress that mentions the subscription; if none matches, refusal stays
        // -1 and the assertion below fails, and a missing abort gives -1, which also fails abort >
        // refusal.
        for (int i = 0; i < listener.events.size(); i++)
        {
            if (listener.events.get(i).startsWith("onProgress") && listener.events.get(i).contains(subscription)) refusal = i;
        }
        assertTrue(listener.events.toString(), refusal >= 0 && abort > refusal);
        // An empty value shows the refusal left no activation data behind.
        assertEquals("", sdk.getInformation("estabelecimento"));
    }

    @Test
    public void activateTerminalIsRefusedByTheLicenceServer() throws Exception
    {
        sdk.activateTerminal(DOCUMENT, "ASS-2024-0042");

        assertRefused("ASS-2024-0042");
    }

    @Test
    public void activateTerminalRejectsAMalformedOrEmptyDocumentWithoutSendingIt()
    {
        // An eleven-digit string and an empty string must both be rejected locally, each throwing
        // IllegalArgumentException after reporting onAbort -100.
        for (String document : new String[]{"12345678901", ""})
        {
            // Cleared per document so has() sees only this attempt's events.
            listener.events.clear();
            try
            {
                sdk.activateTerminal(document, "ASS-2024-0042");
                fail("accepted " + document);
            }
            catch (IllegalArgumentException expected)
            {
                assertTrue(listener.has("onAbort -100"));
            }
        }
        // Checked after both attempts, so neither document may have reached the server.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void subscriptionDialogOkGoesToTheLicenceServer() throws Exception
    {
        sdk.activateTerminal(DOCUMENT);
        // The dialog is posted to the main looper; idling runs it so getLatestDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtSubscriptionNumber)).setText("ASS-7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the work posted by the OK click runs before the refusal is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertRefused("ASS-7");
    }

    @Test
    public void subscriptionDialogCancelReportsTheAbort()
    {
        sdk.activateTerminal(DOCUMENT);
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.events.toString(), listener.has("onAbort -8"));
        assertTrue(server.requests().isEmpty());
    }
}
