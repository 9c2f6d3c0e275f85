/*
 * The sample app's start: runs the manifest's launcher activity under Robolectric, with
 * RecorderStandIn as the recorder and the "host"/"port" extras pointing at it. Standard input
 * takes a button number 1-8 (clicks it), "grant" (the user allows the permissions the activity
 * asked for) or end of input (closes the activity); after each, the new lines of the log view are
 * printed. stubs/run-sample FOLDER builds and runs it.
 */
package cc.solsavia.ai08.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.solsavia.ai08.sdk.WireCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public final class SampleStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(SampleStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        Map<String, String> settings = System.getenv();
        try (RecorderStandIn recorder = new RecorderStandIn(phone, new File(System.getProperty("recorder.folder")),
                settings.getOrDefault("RECORDER_SSID", "AI08-0001"), settings.getOrDefault("RECORDER_PASSWORD", "ai08-1234"))) {
            Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName())
                    .putExtra("host", recorder.host()).putExtra("port", recorder.port());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
            Activity activity = controller.get();
            ViewGroup column = (ViewGroup) ((ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            TextView log = (TextView) column.getChildAt(column.getChildCount() - 1);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String shown = show(log, "");
            for (String line; (line = input.readLine()) != null; shown = show(log, shown)) {
                line = line.trim();
                if (line.matches("[1-8]")) column.getChildAt(Integer.parseInt(line) - 1).performClick();
                else if (line.equals("grant")) {
                    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                    // Granting here only changes the permission state that Robolectric keeps. On a
                    // phone, the user's answer in the permission dialog is also delivered to the
                    // activity's onRequestPermissionsResult, which this line does not call.
                    if (asked != null) shadowOf(phone).grantPermissions(asked.requestedPermissions);
                } else System.out.println("? a button 1-8, grant, or end of input");
                recorder.settle();
            }
            controller.pause().stop().destroy();
            recorder.settle();
            show(log, shown);
            File[] saved = new File(activity.getFilesDir(), "recordings").listFiles();
            for (File file : saved == null ? new File[0] : saved) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
                System.out.println("files/recordings/" + file.getName() + " " + file.length() + " bytes sha256 " + WireCodec.hex(digest).toLowerCase());
            }
        }
    }

    private static String show(TextView log, String shown) {
        String text = log.getText().toString();
        System.out.print(text.substring(shown.length()));
        System.out.flush();
        return text;
    }
}
