// Stand-in for the licensing library's LicenseChecker: queues validators and, once "connected", asks the
// licensing server stand-in (which always refuses) and hands its answer to each validator. The encoded
// public key is stored only; it is never decoded or checked. No licence is ever granted.
package com.google.android.vending.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Queue;

public class LicenseChecker implements ServiceConnection {
	public static final SecureRandom RANDOM = new SecureRandom();

	public final Context mContext;
	public final ServerManagedPolicy mPolicy;
	public final String mPackageName;
	public final String mVersionCode;
	public final Queue<LicenseValidator> mPendingChecks = new LinkedList<>();
	public LicensingServerStandIn mService;
	private final String encodedPublicKey;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
		this.mContext = context;
		this.mPolicy = policy;
		this.encodedPublicKey = encodedPublicKey;
		this.mPackageName = context.getPackageName();
		String version = "0";
		try {
			version = String.valueOf(context.getPackageManager().getPackageInfo(mPackageName, 0).getLongVersionCode());
		} catch (PackageManager.NameNotFoundException | RuntimeException e) {
			// unknown: keep "0"
		}
		this.mVersionCode = version;
	}

	public synchronized void runChecks() {
		LicenseValidator validator;
		while (mService != null && (validator = mPendingChecks.poll()) != null) {
			validator.verify(mService.checkLicense(validator.getNonce(), validator.getPackageName()));
		}
	}

	public synchronized void handleServiceConnectionError(LicenseValidator validator) {
		// verify records RETRY with the policy, which then refuses: the callback gets dontAllow(RETRY).
		validator.verify(Policy.RETRY);
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder is ignored, unlike the library, which wraps it as the licensing service.
		mService = new LicensingServerStandIn();
		runChecks();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
