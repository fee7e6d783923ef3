/*
 * Bridges camera and microphone access between the Capacitor WebView and Android runtime
 * permissions, and stops page media when the activity pauses or is destroyed. onCreate installs a
 * WebChromeClient that grants a page's capture request at once when the matching Android
 * permissions are held. Otherwise it parks the request in pendingPermissionRequest while the
 * system dialog runs. onRequestPermissionsResult then maps the dialog's answers back to capture
 * resources and grants or denies the parked request. Startup also asks for both permissions under
 * the same request code, and releaseAllMediaStreams injects a script that stops the page's stream
 * tracks.
 */
package de.melvetec.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
    
    // Permission request codes
    private static final int PERMISSION_REQUEST_CODE = 1001;
    
    // Tracking für Permission-Anfragen
    private PermissionRequest pendingPermissionRequest;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Eigener WebChromeClient für Kamera- und Mikrofonanfragen der WebView
        bridge.getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                String[] requestedResources = request.getResources();
                List<String> permissionsNeeded = new ArrayList<>();
                
                // Prüfe jede angeforderte Berechtigung
                for (String resource : requestedResources) {
                    // Only video and audio capture map to Android permissions; any other resource
                    // kind adds nothing to permissionsNeeded.
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        // Kamera-Berechtigung
                        if (ContextCompat.checkSelfPermission(MainActivity.this, 
                                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            permissionsNeeded.add(android.Manifest.permission.CAMERA);
                        }
                    } else if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        // Mikrofon-Berechtigung
                        if (ContextCompat.checkSelfPermission(MainActivity.this, 
                                android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            permissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
                        }
                    }
                }
                
                // The full requested array is granted here, so resource kinds not checked in the
                // loop pass through as well.
                if (permissionsNeeded.isEmpty()) {
                    // Alle Berechtigungen sind bereits erteilt
                    request.grant(requestedResources);
                } else {
                    // Stored before the dialog opens so the result callback can answer the page.
                    // Example: the page asks for video and audio while the camera is held but the
                    // microphone is not; only RECORD_AUDIO is requested, and video capture is
                    // added back in onRequestPermissionsResult.
                    pendingPermissionRequest = request;
                    // Fordere fehlende Berechtigungen an
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        permissionsNeeded.toArray(new String[0]),
                        PERMISSION_REQUEST_CODE
                    );
                }
            }
        });
        
        // Fordere beim Start fehlende Medienberechtigungen an
        requestMediaPermissionsIfNeeded();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // A result with this code but nothing pending, such as the answer to the startup request,
        // goes only to super.
        if (requestCode == PERMISSION_REQUEST_CODE && pendingPermissionRequest != null) {
            List<String> acceptedResources = new ArrayList<>();
            
            // The result arrays are read by index in parallel, so grantResults is assumed to be at
            // least as long as permissions; an empty result, as when the dialog is interrupted,
            // adds nothing here.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(android.Manifest.permission.CAMERA)) {
                        acceptedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                    } else if (permissions[i].equals(android.Manifest.permission.RECORD_AUDIO)) {
                        acceptedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    }
                }
            }
            
            // A capture resource whose Android permission was already held was not asked for; it
            // is granted along with what the dialog allowed.
            for (String resource : pendingPermissionRequest.getResources()) {
                if (!acceptedResources.contains(resource)
                        && ((resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        || (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED))) {
                    acceptedResources.add(resource);
                }
            }
            
            if (!acceptedResources.isEmpty()) {
                // Only the capture resources whose Android permission is held are passed on; if
                // the user allows the camera but refuses the microphone, the page receives video
                // capture alone.
                pendingPermissionRequest.grant(acceptedResources.toArray(new String[0]));
            } else {
                // Reached when neither capture permission is held after the dialog, so the page's
                // request is refused outright.
                pendingPermissionRequest.deny();
            }
            
            // Cleared so that a later result with the same code, such as one from the startup
            // request, is not applied to this already answered request.
            pendingPermissionRequest = null;
        }
    }
    
    /**
     * Asks for both permissions up front, independent of any page request; the result arrives with
     * the same code and, with nothing pending, grants nothing to the WebView.
     */
    private void requestMediaPermissionsIfNeeded() {
        List<String> permissionsNeeded = new ArrayList<>();
        
        // Prüfe Kamera-Berechtigung
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        
        // Prüfe Mikrofon-Berechtigung
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) 
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
        }
        
        // Fordere fehlende Berechtigungen an
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsNeeded.toArray(new String[0]),
                PERMISSION_REQUEST_CODE
            );
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Stoppe alle Medienstreams, wenn die App pausiert wird
        releaseAllMediaStreams();
    }
    
    @Override
    public void onResume() {
        // Only calls super; nothing here restarts the streams that onPause stopped.
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, while the bridge's WebView is still in place to receive the
        // script.
        releaseAllMediaStreams();
        super.onDestroy();
    }
    
    /**
     * Public, so callers other than the lifecycle methods can also stop page media. The script
     * stops every track in window.activeMediaStreams, an array it reads and resets but never
     * creates, and then stops and detaches the srcObject of each video element. Both steps are
     * skipped when navigator.mediaDevices is absent.
     */
    public void releaseAllMediaStreams() {
        WebView webView = bridge.getWebView();
        // When the bridge has no WebView, nothing is stopped.
        if (webView != null) {
            // Injiziere JavaScript, um alle Medienstreams zu stoppen
            String script = 
                "(function() {" +
                "  // Stoppe alle MediaStreamTracks in allen aktiven Streams\n" +
                "  if (window.navigator && window.navigator.mediaDevices) {" +
                "    if (window.activeMediaStreams) {" +
                "      window.activeMediaStreams.forEach(stream => {" +
                "        if (stream && stream.getTracks) {" +
                "          stream.getTracks().forEach(track => {" +
                "            if (track && track.stop) track.stop();" +
                "          });" +
                "        }" +
                "      });" +
                "      window.activeMediaStreams = [];" +
                "    }" +
                "    " +
                "    // Stoppe alle Streams in Video-Elementen\n" +
                "    document.querySelectorAll('video').forEach(video => {" +
                "      if (video.srcObject) {" +
                "        const stream = video.srcObject;" +
                "        if (stream.getTracks) {" +
                "          stream.getTracks().forEach(track => track.stop());" +
                "        }" +
                "        video.srcObject = null;" +
                "      }" +
                "    });" +
                "  }" +
                "  return 'done';" +
                "})();";
                
            // The null callback discards the returned 'done'; evaluation is asynchronous, so this
            // call returns before the tracks are stopped.
            webView.evaluateJavascript(script, null);
        }
    }
}
