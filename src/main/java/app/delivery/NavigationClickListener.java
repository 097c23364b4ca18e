/*
 * Click handler with two behaviors chosen by mode. Mode 0 takes a PendingLocation payload: it
 * fills the tax number and shelf position into the activity's fields and opens the tax lookup and
 * location dialog. Any other mode takes a JSONObject order: it picks a destination address and
 * launches navigation through Google Maps, Waze or a chooser between them. Which apps are
 * installed is probed once and cached on the activity.
 */
package app.delivery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class NavigationClickListener implements View.OnClickListener {
	public final int mode;
	public final com.norveza.deliveryupload.MainActivity activity;
	/**
	 * A PendingLocation for mode 0 and a JSONObject for other modes; a mismatch fails the cast in
	 * onClick.
	 */
	public final Object payload;

	public NavigationClickListener(
			com.norveza.deliveryupload.MainActivity activity,
			Object payload,
			int mode
	) {
		this.mode = mode;
		this.activity = activity;
		this.payload = payload;
	}

	@Override
	public final void onClick(View view) {
		switch (mode) {
			case 0:
				com.norveza.deliveryupload.MainActivity main = this.activity;
				main.vibrateSuccess();
				TextView inputA = main.firstInput;
				PendingLocation location = (PendingLocation) this.payload;
				if (inputA != null) {
					// The tax number goes into both firstInput and taxNumberText; each view is
					// skipped if null.
					inputA.setText(location.taxNo);
				}
				TextView inputB = main.taxNumberText;
				if (inputB != null) {
					inputB.setText(location.taxNo);
				}
				TextView inputC = main.locationInput;
				if (inputC != null) {
					inputC.setText(location.shelfPosition);
				}
				main.showTaxLookup(location.taxNo);
				main.showLocationDialog(location.taxNo);
				break;
			default:
				JSONObject order = (JSONObject) this.payload;
				// Navigation goes ahead unless a transport address is required yet empty; that
				// case falls to the toast at the end.
				if (!com.norveza.deliveryupload.MainActivity.isTransportAddressRequired(order) || com.norveza.deliveryupload.MainActivity.transportAddressOf(order).length() != 0) {
					String destination = "";
					if (order != null) {
						// A transport address always wins; the order's own address is used only
						// when no transport address is required. Example: address Av 1 and comuna
						// Centro give Av 1, Centro, while an empty comuna gives Av 1.
						String transportAddr = com.norveza.deliveryupload.MainActivity.transportAddressOf(order);
						if (transportAddr.length() > 0) {
							destination = transportAddr;
						} else if (!com.norveza.deliveryupload.MainActivity.isTransportAddressRequired(order)) {
							String addr = order.optString("address", "").trim();
							String comuna = order.optString("comuna", "").trim();
							if (addr.length() != 0) {
								destination = addr + (comuna.length() == 0 ? "" : ", " + comuna);
							}
						}
					}
					// An empty result, including a null order, shows a toast instead of launching
					// an intent.
					if (destination.length() == 0) {
						Toast.makeText(activity, activity.pickLocalizedText("\u5730\u5740\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u5bfc\u822a\u3002", "La direcci\u00f3n est\u00e1 vac\u00eda."), Toast.LENGTH_SHORT).show();
						break;
					} else {
						// Encoding escapes spaces and commas so the address stays one query value
						// in both URI schemes.
						String encoded = Uri.encode(destination);
						Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + encoded));
						mapsIntent.setPackage("com.google.android.apps.maps");
						Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?q=" + encoded + "&navigate=yes"));
						wazeIntent.setPackage("com.waze");
						// navigationAppsChecked marks that installs were probed; results are cached
						// in mapsInstalled and wazeInstalled, so an app installed after the first
						// click is not seen.
						boolean isOpened = activity.navigationAppsChecked;
						if (!isOpened) {
							// Check once which navigation apps are installed and cache the result
							PackageManager pm = activity.getPackageManager();
							boolean mapsInstalled = false;
							boolean wazeInstalled = false;
							if (pm != null) {
								try {
									// getApplicationInfo throws NameNotFoundException when the
									// package is absent, so reaching the next line means it is
									// installed.
									pm.getApplicationInfo("com.google.android.apps.maps", 0);
									mapsInstalled = true;
								} catch (PackageManager.NameNotFoundException ignored) {
								}
							}
							activity.mapsInstalled = mapsInstalled;
							if (pm != null) {
								try {
									pm.getApplicationInfo("com.waze", 0);
									wazeInstalled = true;
								} catch (PackageManager.NameNotFoundException ignored) {
								}
							}
							activity.wazeInstalled = wazeInstalled;
							activity.navigationAppsChecked = true;
						}
						boolean hasMaps = activity.mapsInstalled;
						boolean hasWaze = activity.wazeInstalled;
						try {
							// Both apps show a chooser, one app opens directly, and neither shows
							// an install hint.
							if (hasMaps && hasWaze) {
								activity.showNavigationChooser(destination, mapsIntent, wazeIntent);
							} else if (hasMaps) {
								activity.openMap(mapsIntent);
							} else if (hasWaze) {
								activity.openMap(wazeIntent);
							} else {
								Toast.makeText(activity, activity.pickLocalizedText("\u8bf7\u5148\u5b89\u88c5 Google Maps \u6216 Waze\u3002", "Instale Google Maps o Waze primero."), Toast.LENGTH_SHORT).show();
							}
						} catch (ActivityNotFoundException ignored) {
							Toast.makeText(activity, activity.pickLocalizedText("\u624b\u673a\u6ca1\u6709\u53ef\u7528\u7684\u5730\u56fe\u5bfc\u822a\u5e94\u7528\u3002", "No hay una aplicaci\u00f3n de mapas disponible."), Toast.LENGTH_SHORT).show();
						}
						break;
					}
				} else {
					String text = activity.pickLocalizedText("\u6258\u8fd0\u90e8\u5730\u5740\u672a\u9501\u5b9a\uff0c\u6682\u4e0d\u5141\u8bb8\u5bfc\u822a\u3002", "La direcci\u00f3n de transporte no est\u00e1 confirmada.");
					Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
					break;
				}
		}
	}
}
