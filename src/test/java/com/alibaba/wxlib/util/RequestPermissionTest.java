/*
 * Tests RequestPermissionActivity and RequestPermissionUtil against Robolectric's shadowed overlay
 * setting and permission grants. On setup the activity opens the overlay settings screen with
 * request code 4 when overlays are not allowed, and asks with code 1 only for permissions not yet
 * held. It finishes when the overlay result arrives, or at once when overlays are already allowed.
 * The util runs the callback immediately when a permission is held; otherwise it requests the
 * permission and keeps the callback.
 */
package com.alibaba.wxlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionTest {
    /**
     * Counts callback runs. It is an array so that the lambda can change it.
     */
    private final int[] calls = new int[1];
    private final IWxCallback callback = result -> calls[0]++;

    private static ShadowActivity.IntentForResult overlayRequest(ShadowActivity shadow) {
        // Pops started-for-result activities until one opens the overlay settings screen. Others
        // popped on the way are discarded, and null means none was found.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void activityOpensOverlayScreenAsksMissingPermissionsAndFinishesOnResult() {
        ShadowSettings.setCanDrawOverlays(false);
        // RECORD_AUDIO is granted, so it is left out of the permissions requested below.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RequestPermissionActivity> controller = Robolectric.buildActivity(RequestPermissionActivity.class).setup();
        RequestPermissionActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        ShadowActivity.IntentForResult overlay = overlayRequest(shadow);
        assertEquals(4, overlay.requestCode);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                request.requestedPermissions);
        assertFalse(activity.isFinishing());

        // A cancelled overlay result finishes the activity and shows the overlay-denied toast.
        shadow.receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals("悬浮框功能被禁止", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activityFinishesAtOnceWhenOverlayAllowedAndToastsOnlyOnDenial() {
        ShadowSettings.setCanDrawOverlays(true);
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        assertNull(overlayRequest(shadowOf(activity)));
        assertTrue(activity.isFinishing());

        // Code 2 with a granted result shows no toast.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        // Code 3 with null results shows the toast for the call permission being denied.
        activity.onRequestPermissionsResult(3, new String[0], null);
        assertEquals("通话权限被禁止,可以在应用设置中进行修改", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdCardPermissionCallsBackWhenHeldElseRequestsWithCode2() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // WRITE_EXTERNAL_STORAGE is not held, so the callback does not run. A request with
        // WRITE_STORAGE_CODE is made and the callback is stored for later.
        RequestPermissionUtil.requestSDCardPermission(activity, callback);
        assertEquals(0, calls[0]);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RequestPermissionUtil.WRITE_STORAGE_CODE, request.requestCode);
        assertSame(callback, RequestPermissionUtil.getCallback());

        // Once the permission is granted, the callback runs right away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RequestPermissionUtil.requestSDCardPermission(activity, callback);
        assertEquals(1, calls[0]);
    }

    @Test
    public void overlayPermissionCallsBackOnlyWhenAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        // With overlays forbidden the callback does not run. With them allowed, it runs once.
        RequestPermissionUtil.requestOverlayPermission(app, callback);
        assertEquals(0, calls[0]);
        ShadowSettings.setCanDrawOverlays(true);
        RequestPermissionUtil.requestOverlayPermission(app, callback);
        assertEquals(1, calls[0]);
    }

    @Test
    public void startRequestPermissionActivityUsesNewTaskAndSingleTop() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting from an Application context requires FLAG_ACTIVITY_NEW_TASK. The flags must be
        // exactly NEW_TASK and SINGLE_TOP.
        RequestPermissionUtil.startRequestPermissionActivity(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
    }
}
