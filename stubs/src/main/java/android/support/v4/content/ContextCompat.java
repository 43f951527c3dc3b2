package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's ContextCompat (served only as an AAR, which Maven puts on no
 * class path): the one member BBDeviceController calls, answered by the framework's own check.
 */
public class ContextCompat {

	/**
	 * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
