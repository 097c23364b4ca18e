package app.delivery;

import com.norveza.deliveryupload.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingTaskRunnable implements Runnable {
        public final int kind;
        public final SyncTask owner;
        public final ImageFrame throttle;
        public final String expectedSession;
        public final JSONObject payload;

        public PendingTaskRunnable(SyncTask owner, ImageFrame throttle, String expectedSession, JSONObject payload, int kind) {
            this.kind = kind;
            this.owner = owner;
            this.throttle = throttle;
            this.expectedSession = expectedSession;
            this.payload = payload;
        }

        @Override
        public void run() {
            switch (kind) {
                case 0: {
            MainActivity mainActivity = ((MainActivity) owner.host);
            // Every kind first drops the result silently if the session is no longer valid or
            // today's cache value no longer matches the one the task was queued with.
            if (!mainActivity.cache.isSessionValid(throttle, System.currentTimeMillis()) || !expectedSession.equals(((MainActivity) owner.host).getCrewId())) return;
            MainActivity host = (MainActivity) owner.host;
            if (payload == null || host.statePrefs == null) return;
            // Marks the matching pending server reset as acknowledged in the stored state
            String eventId;
            // Reset-check payloads carry the id in eventId; all others carry it in
            // clientResetEventId.
            if ("reset-check".equals(payload.optString("action", ""))) {
                eventId = payload.optString("eventId", "").trim();
            } else {
                eventId = payload.optString("clientResetEventId", "").trim();
            }
            if (eventId.length() == 0) return;
            // A missing mode falls back to host.defaultMode. Any value other than "shipping" is
            // treated as "delivery".
            String mode = !"shipping".equals(payload.optString("mode", host.defaultMode)) ? "delivery" : "shipping";
            // The crew id is taken from stateCrewId, then clientResetStateCrewId, then crewId. It
            // must match the key used when the state was saved.
            String stateKey = MainActivity.buildStateKey(mode,
                    payload.optString("stateCrewId",
                            payload.optString("clientResetStateCrewId", payload.optString("crewId", ""))).trim(),
                    payload.optString("date", "").trim());
            JSONObject state;
            // A missing key parses as "{}" and so finds no resets. Unreadable stored JSON leaves
            // the state untouched.
            try {
                state = new JSONObject(host.statePrefs.getString(stateKey, "{}"));
            } catch (Exception ex) {
                return;
            }
            JSONArray resets = state.optJSONArray("pendingServerResets");
            if (resets == null) return;
            boolean changed = false;
            // Every matching entry is marked, not just the first. Already acknowledged entries are
            // skipped, so a repeated run writes nothing.
            for (int i = 0; i < resets.length(); i++) {
                JSONObject reset = resets.optJSONObject(i);
                if (reset != null && eventId.equals(reset.optString("eventId", ""))
                        && !reset.optBoolean("acknowledged", false)) {
                    try {
                        reset.put("acknowledged", true);
                        changed = true;
                    } catch (Exception ignored) {}
                }
            }
            // SharedPreferences.apply writes asynchronously and reports no failure.
            if (changed) {
                host.statePrefs.edit().putString(stateKey, state.toString()).apply();
            }
                    return;
                }
                case 1: {
            MainActivity mainActivity = ((MainActivity) owner.host);
            if (!mainActivity.cache.isSessionValid(throttle, System.currentTimeMillis()) || !expectedSession.equals(((MainActivity) owner.host).getCrewId())) return;
            MainActivity.applyServerChecks((MainActivity) owner.host, payload, false);
                    return;
                }
                default: {
            MainActivity mainActivity = ((MainActivity) owner.host);
            if (!mainActivity.cache.isSessionValid(throttle, System.currentTimeMillis()) || !expectedSession.equals(((MainActivity) owner.host).getCrewId())) return;
            MainActivity.showCompletedElsewhere((MainActivity) owner.host, payload);
                    return;
                }
            }
        }
    }
