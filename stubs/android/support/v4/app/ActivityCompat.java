package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the support library's ActivityCompat: runtime permissions through the framework
 * Activity from API 23, and the install-time grants below it.
 */
public final class ActivityCompat
{
	private ActivityCompat()
	{
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return activity.shouldShowRequestPermissionRationale(permission);
		}
		return false;
	}

	/** Below API 23 the result, with the install-time grants, is posted to the activity. */
	public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode)
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				int[] grantResults = new int[permissions.length];
				PackageManager packageManager = activity.getPackageManager();
				String packageName = activity.getPackageName();
				for (int i = 0; i < permissions.length; i++)
				{
					grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
				}
				// Called on every activity; the library calls it only on one implementing
				// OnRequestPermissionsResultCallback.
				activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		});
	}
}
