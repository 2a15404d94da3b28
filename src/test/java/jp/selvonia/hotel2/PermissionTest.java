package jp.selvonia.hotel2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.selvonia.hotel2.activity.MainActivity;
import jp.selvonia.hotel2.host.Host;

public class PermissionTest extends AppTestCase {

    @Test
    public void refusedStorageIsExplainedAndClosesTheAppAndTheNextStartShowsTheRationaleFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // An interrupted request answers with nothing: the app waits for the real answer.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("請更改手機的權限設定", shadowOf(explained).getTitle());
        explained.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(server.requests().isEmpty());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(explained, rationale);
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(again).getLastRequestedPermission().requestedPermissions[0]);

        Host.grantStorageWhenAsked(again);
        Host.settle();
        assertNotNull(web(again).getLastLoadedUrl());
    }
}
