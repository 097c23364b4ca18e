package app.delivery;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import async.FutureHandle;
import checks.Assertions;
import delivery.tasks.FutureAggregator;
import delivery.tasks.FutureResults;

/**
 * One Runnable for several jobs chosen by mode. Mode 0 fetches a transport profile. Mode 1 is a
 * playback timeout, mode 2 a delayed start and mode 3 sets a typeface. Mode 4 records one result
 * for a FutureAggregator.
 */
public final class TaskDispatcher implements Runnable {
    public final int mode;
    public final Object target;      // activity, voice player, typeface or aggregator, depending on mode
    public final Object argument;    // session, media player, tone request, text view or future
    public final int value;          // index or text style

    /**
     * The first int becomes value and the second becomes mode, the reverse of the field order.
     */
    public TaskDispatcher(int i, int i2, Object obj, Object obj2) {
        this.mode = i2;
        this.target = obj;
        this.argument = obj2;
        this.value = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                JSONObject response = null;
                Exception error;
                try {
                    // On failure the response stays null and error holds the exception. The
                    // outcome always goes back through mainHandler.
                    response = activity.requestFromServers(activity.getServerUrl(),
                            MainActivity.buildTransportProfileUrl(activity, ((DeviceSession) this.argument).task),
                            activity.getOperatorId());
                    error = null;
                } catch (Exception e) {
                    error = e;
                }

                Runnable callback = new SyncTask(this, response, error, 8);

                activity.mainHandler.post(callback);
                return;
            }
            case 1: {
                // Playback watchdog: skip to the next clip if this one is still playing.
                SpanishVoicePlayer player = (SpanishVoicePlayer) this.target;
                // The comparison is by identity. If the player was replaced or released since this
                // was scheduled, the timeout is stale and does nothing.
                if (player.player == (MediaPlayer) this.argument) {
                    Log.e("SpanishScanVoice", "Audio timed out: " + this.value);
                    if (player.player == (MediaPlayer) this.argument) {
                        player.releasePlayer();
                        player.playCurrent();
                    }
                    return;
                }
                return;
            }
            case 2: {
                SpanishVoicePlayer player = (SpanishVoicePlayer) this.target;

                // Starts playback only if nothing is playing and the queue still points at the
                // same request and index. Otherwise a later call has taken over.
                if (player.player == null && player.current == (ToneRequest) this.argument && player.index == this.value) {
                    player.playCurrent();
                }
                return;
            }
            case 3: {
                ((TextView) this.argument).setTypeface((Typeface) this.target, this.value);
                return;
            }
            default: {
                // One dependency finished: store its result and complete once all are done.
                FutureAggregator aggregator = (FutureAggregator) this.target;
                int idx = this.value;
                FutureHandle completedFuture = (FutureHandle) this.argument;

                AtomicInteger remaining = aggregator.remaining;
                ArrayList results = aggregator.results;
                Future resultFuture = aggregator.result;
                // When propagateFailures is false, a cancelled or failed input is swallowed and
                // its result slot is left unchanged. An Error always fails the aggregate.
                boolean allowPartial = aggregator.propagateFailures;
                // If the aggregate is already done or its results are gone, this input is skipped
                // without decrementing the counter.
                if (!resultFuture.isDone() && results != null) {
                    try {
                        Assertions.checkState("Tried to set value from future which is not done", completedFuture.isDone());
                        results.set(idx, FutureResults.getResult(completedFuture));
                    } catch (CancellationException cancellation) {
                        if (allowPartial) {
                            aggregator.cancel(false);
                        }
                    } catch (ExecutionException executionFailure) {
                        if (allowPartial) {
                            // getCause reports the input's own failure rather than the
                            // ExecutionException wrapper.
                            aggregator.notifier.fail(executionFailure.getCause());
                        }
                    } catch (RuntimeException runtimeFailure) {
                        if (allowPartial) {
                            aggregator.notifier.fail(runtimeFailure);
                        }
                    } catch (Error error) {
                        aggregator.notifier.fail(error);
                    } finally {
                        // The finally block decrements on every path, so failed inputs still
                        // count. Three inputs take the counter 3→2→1→0, and the last one completes
                        // the aggregate.
                        int remainingCount = remaining.decrementAndGet();
                        Assertions.checkState("Less than 0 remaining futures", remainingCount >= 0);
                        if (remainingCount == 0) {
                            ArrayList finalResults = aggregator.results;
                            if (finalResults != null) {
                                // A copy of the list is delivered, not the live list.
                                aggregator.notifier.complete(new ArrayList(finalResults));
                            } else {
                                Assertions.checkState((String) null, resultFuture.isDone());
                            }
                        }
                    }

                    return;
                }

                // Reaching here is only valid when failures propagate, since a propagated failure
                // can finish the aggregate early.
                Assertions.checkState("Future was done before all dependencies completed", allowPartial);
                return;
            }
        }
    }

    /**
     * Mode 4. index is the slot in the aggregator's results that this future fills.
     */
    public TaskDispatcher(FutureAggregator aggregator, int index, FutureHandle future) {
        this.mode = 4;
        this.target = aggregator;
        this.value = index;
        this.argument = future;
    }

    public TaskDispatcher(TextView textView, Typeface typeface, int i) {
        this.mode = 3;
        this.argument = textView;
        this.target = typeface;
        this.value = i;
    }
}
