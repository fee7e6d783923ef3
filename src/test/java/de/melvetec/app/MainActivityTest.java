/*
 * Robolectric tests for how MainActivity handles camera and microphone access for the page in its
 * WebView. At launch the activity should ask Android only for the permissions it does not hold,
 * using request code 1001. A page's request is granted at once when both permissions are held;
 * otherwise it waits until the permission dialog is answered, then gets only the resources backed
 * by an allowed or held permission, or a deny when there are none. Each test launches a fresh
 * activity after setting which permissions the app holds, and answers each dialog that opens in
 * the order the dialogs were raised.
 */
package de.melvetec.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A page's request that logs each grant and deny it gets. */
    static class RecordingRequest extends PermissionRequest {
        /**
         * Returned as given from getResources, so a test can compare the logged grant with exactly
         * what it asked for.
         */
        final String[] resources;
        /**
         * Stays empty until grant or deny is called, and a second call appends to it, so a request
         * answered twice would show up in the assertions.
         */
        String log = "";

        RecordingRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("http://localhost"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { log += "grant" + List.of(granted); }
        @Override public void deny() { log += "deny"; }
    }

    @Before
    public void setWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        // Every test gets a current WebView package with a version name before any activity is
        // launched.
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private static void hold(String... permissions) {
        // Must run before launch, because the activity checks what is held when it starts and
        // again when the page asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void ask(MainActivity activity, PermissionRequest request) {
        // Calls the chrome client the activity installed, just as the WebView would when the page
        // asks for media.
        shadowOf(activity.getBridge().getWebView()).getWebChromeClient().onPermissionRequest(request);
    }

    /** Answers the open permission dialog as Android does: allowed are granted, the rest refused. */
    private static void answerDialog(MainActivity activity, String... allowed) {
        ShadowActivity shadow = shadowOf(activity);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = List.of(allowed).contains(asked[i]) ? PERMISSION_GRANTED : PERMISSION_DENIED;
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Takes the next pending for-result intent, so each call answers one open dialog; calling
        // it with no dialog open has nothing to answer.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    @Test
    public void startLoadsTheAppPageWithMainActivitysChromeClient() {
        WebView webView = launch().get().getBridge().getWebView();

        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        // The client's class is nested in MainActivity, so the activity's own client is in use and
        // not some other default.
        assertSame(MainActivity.class, shadowOf(webView).getWebChromeClient().getClass().getEnclosingClass());
    }

    @Test
    public void startUpAsksOnlyForWhatIsNotHeld() {
        ShadowActivity.PermissionsRequest asked = shadowOf(launch().get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        assertEquals(1001, asked.requestCode);

        hold(CAMERA, RECORD_AUDIO);
        // A second launch after both permissions are held records no request at all.
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void pageRequestIsGrantedAtOnceWithAllItAskedWhenBothAreHeld() {
        hold(CAMERA, RECORD_AUDIO);
        MainActivity activity = launch().get();
        RecordingRequest request =
                new RecordingRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID);

        ask(activity, request);

        // All three resources are granted, protected media included, even though no Android
        // permission was asked for it.
        assertEquals("grant" + List.of(request.resources), request.log);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageRequestWaitsWhileAndroidIsAskedForTheMissingCamera() {
        hold(RECORD_AUDIO);
        MainActivity activity = launch().get();
        // Refuses the start-up dialog for the camera, so the dialog checked below comes from the
        // page's request and not from start-up.
        answerDialog(activity);
        RecordingRequest request = new RecordingRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);

        ask(activity, request);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, asked.requestedPermissions);
        assertEquals(1001, asked.requestCode);
        // Neither grant nor deny has been called while the dialog is open.
        assertEquals("", request.log);
    }

    @Test
    public void dialogResultGrantsOnlyWhatWasAllowedAndDeniesWhenNothingWas() {
        MainActivity activity = launch().get();
        RecordingRequest whileStartUpDialogIsOpen = new RecordingRequest(RESOURCE_VIDEO_CAPTURE);
        // Asked while the start-up dialog for both permissions is still open; refusing that dialog
        // on the next line must deny this request too.
        ask(activity, whileStartUpDialogIsOpen);
        answerDialog(activity);
        RecordingRequest allowed = new RecordingRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        ask(activity, allowed);
        // Only the camera is allowed, so the video and audio request is granted video alone.
        answerDialog(activity, CAMERA);
        RecordingRequest refused = new RecordingRequest(RESOURCE_AUDIO_CAPTURE);
        ask(activity, refused);
        // The dialog does not make the app hold the camera, so this audio request opens a dialog
        // of its own, and refusing it denies the request.
        answerDialog(activity);

        assertEquals("grant" + List.of(RESOURCE_VIDEO_CAPTURE), allowed.log);
        assertEquals("deny", refused.log);
        assertEquals("deny", whileStartUpDialogIsOpen.log);
    }

    @Test
    public void dialogResultAlsoGrantsWhatWasAlreadyHeld() {
        hold(CAMERA);
        MainActivity activity = launch().get();
        answerDialog(activity);
        RecordingRequest request = new RecordingRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        ask(activity, request);
        // Audio is allowed in the dialog and the camera was held already, so both resources are
        // granted; the assertion also fixes their order as audio then video.
        answerDialog(activity, RECORD_AUDIO);

        assertEquals("grant" + List.of(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE), request.log);
    }

    @Test
    public void dialogResultWithNoWaitingRequestGrantsAndDeniesNothing() {
        hold(CAMERA);
        MainActivity activity = launch().get();
        RecordingRequest grantedAtOnce = new RecordingRequest(RESOURCE_VIDEO_CAPTURE);
        ask(activity, grantedAtOnce);

        // This answers the start-up dialog; the request already granted must not be granted again
        // or denied.
        answerDialog(activity, RECORD_AUDIO);

        assertEquals("grant" + List.of(RESOURCE_VIDEO_CAPTURE), grantedAtOnce.log);
    }

    @Test
    public void pauseAndCloseRunTheStopTracksScript() {
        ActivityController<MainActivity> controller = launch();
        WebView webView = controller.get().getBridge().getWebView();

        controller.pause();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.activeMediaStreams = [];"));

        // Replaces the last evaluated script, so the next check proves stop or destroy ran the
        // stop-tracks script again rather than seeing the one from pause.
        webView.evaluateJavascript("1", null);
        controller.stop().destroy();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.activeMediaStreams = [];"));
    }
}
